/*
 * Passes each camera preview frame to the owner's encoder, but only while the owner is marked
 * running.
 */
package app.video.ui;

import android.hardware.Camera;
import android.util.Log;

import com.elvalio.itelmobiledialer.video.encoding.Encoder;

final class CameraPreviewCallback implements Camera.PreviewCallback {
    final CameraSettings owner;

    CameraPreviewCallback(CameraSettings owner) {
        this.owner = owner;
    }

    @Override
    public final void onPreviewFrame(byte[] frame, Camera camera) {
        String errorMsg;
        // Frames with no encoder or no data are logged; frames arriving while not running are
        // dropped without a log.
        if (this.owner.encoder == null) {
            errorMsg = "encoder is null";
        } else if (frame == null) {
            errorMsg = "data is null";
        } else {
            if (this.owner.running) {
                this.owner.encoder.encodeFrame(frame);
                System.currentTimeMillis();
            }
            return;
        }
        Log.e("MyCamera", errorMsg);
    }
}
