/*
 * Encodes camera frames through the native FFmpeg interface and splits each encoder output into
 * NAL units that are queued as EncodedPacket objects. The constructor opens the encoder with the
 * rate chosen by Encoder, sizes its buffers and attaches a QueueDrainer to the queue; encodeFrame
 * then rotates, encodes, scans for start codes and enqueues; close shuts the native encoder once.
 * Frames arriving while one is in progress are dropped through the ready flag.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.MediaCodecInfo;
import android.os.Build;
import android.util.Log;

import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;
import com.elvalio.itelmobiledialer.video.VideoCallFrameActivity;
import com.elvalio.itelmobiledialer.video.utility.ColorFormatAndRotationHandler;

import java.net.SocketException;
import java.util.concurrent.ArrayBlockingQueue;

import worker.QueueDrainer;

public final class FFmpegEncoder extends Encoder {

    private byte[] encodedBuffer = null;
    FFMPEGInterface ffmpeg;

    /**
     * Counts queued units across calls, excluding discarded SEI units; each constructor resets it.
     */
    public static int nalCount = 0;

    public FFmpegEncoder(int width, int height, Context context) throws SocketException {
        super(width, height, context);
        queue = new ArrayBlockingQueue(100);
        worker = new QueueDrainer(queue);

        this.ffmpeg = FFMPEGInterface.getInstance();
        ColorFormatAndRotationHandler.setColorFormat(MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar);

        try {
            ffmpeg.initencoder(2, width, height, fps, bitrate);
        } catch (Exception e) {
            e.printStackTrace();
        }

        nalCount = 0;

        // YV12 uses 12 bits per pixel, so a 640x480 frame needs 460800 bytes per buffer.
        encodedBuffer = new byte[(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YV12)) / 8];
        convertedFrame = new byte[(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YV12)) / 8];
        scratchBuffer = new byte[(width * height * ImageFormat.getBitsPerPixel(ImageFormat.YV12)) / 8];

        opened = true;
    }

    public boolean ready = true;

    @Override
    public final void encodeFrame(byte[] input) {

        // drop the frame while a previous one is still being encoded
        if (!ready)
            return;

        ready = false;

        // Portrait mode rotates by 90 degrees for camera 1 except on one device model, and by 270
        // otherwise; other modes copy the frame unrotated into convertedFrame.
        if (VideoCallFrameActivity.orientationMode == 1) {
            if (VideoCallFrameActivity.cameraId == 1 && !Build.MODEL.equals("Nexus 6P"))
                ColorFormatAndRotationHandler.rotateFrame(width, height, 90, input, convertedFrame);
        else {
                ColorFormatAndRotationHandler.rotateFrame(width, height, 270, input, convertedFrame);
            }
        } else {
            ColorFormatAndRotationHandler.rotateFrame(width, height, 0, input, convertedFrame);
        }

        int encLen = ffmpeg.encode(convertedFrame, convertedFrame.length, encodedBuffer);

        // No output for this frame, so release the flag and queue nothing.
        if (encLen == 0) {
            ready = true;
            return;
        }


        int[] nal = new int[50];
        int unitCount = 0;


        int pos = 0, next = 0;

        // locate the 00 00 01 start codes
        while (pos < encLen - 3) {
            // Records the offset of each 00 00 01 sequence and jumps past it, so those three bytes
            // are not scanned again.
            if (encodedBuffer[pos] == 0x00 && encodedBuffer[pos + 1] == 0x00 && encodedBuffer[pos + 2] == 0x01) {
                nal[unitCount++] = pos;
                pos += 3;
            } else {
                pos++;
            }
        }

        Log.d("FFMPEG_ENCODER", "Number of NAL units: " + unitCount);

        for (pos = 0; pos < unitCount; pos++) {

            // Each unit runs to the next start code or to encLen, minus the three start-code
            // bytes; with codes at 0 and 20 and encLen 50, units are 17 bytes from offset 3 and 27
            // bytes from offset 23.
            if (pos == unitCount - 1) {
                next = encLen - nal[pos];
            } else {
                next = nal[pos + 1] - nal[pos];
            }

            next -= 3;

            byte naluType = (byte) (encodedBuffer[nal[pos] + 3] & 0x1F);

            if (naluType == 6) {
                Log.i("FFMPEG_ENCODER", "Discard SEI (type : 0x06)");
                continue;
            }

            FFmpegEncoder.nalCount++;

            EncodedPacket pkt = new EncodedPacket();
            pkt.data = new byte[next];
            System.arraycopy(encodedBuffer, nal[pos] + 3, pkt.data, 0, next);
            // Only the last unit, or an SPS or PPS unit below, ends an access unit; the timestamp
            // is wall-clock time, not the timestamp field.
            pkt.endOfAccessUnit = (pos == unitCount - 1);
            pkt.timestampMillis = System.currentTimeMillis();
            pkt.valid = true;

            if (naluType == 7) {
                Log.i("FFMPEG_ENCODER", "SPS found (type : 0x07)");
                pkt.endOfAccessUnit = true;
            } else if (naluType == 8) {
                Log.i("FFMPEG_ENCODER", "PPS found (type : 0x08)");
                pkt.endOfAccessUnit = true;
            }

            try {
                // put blocks while the 100-slot queue is full, stalling encodeFrame until the
                // drainer frees space.
                queue.put(pkt);
            } catch (InterruptedException e) {
                ready = true;
                e.printStackTrace();
            }
        }


        ready = true;

    }

    @Override
    public final void close(){
		if(opened){
			opened=false;
			ffmpeg.closeencoder();
		}
		
	}
	
}
