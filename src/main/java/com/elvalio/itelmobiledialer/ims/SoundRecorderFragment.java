/*
 * Push-to-talk voice recorder. Pressing the record icon starts a MediaRecorder that writes AAC in
 * an MPEG-4 container to a timestamped file under the external Recordings folder, and releasing
 * the icon stops it. A take shorter than one second, or one whose stop fails, is deleted; a longer
 * take is passed to the host activity through OnRecordingSavedListener. Pausing the fragment
 * during a take stops and releases the recorder and shows a cancelled toast.
 */
package com.elvalio.itelmobiledialer.ims;

import android.app.Activity;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.elvalio.mobiledialer.pk_connects.pk_connects_36806.R;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SoundRecorderFragment extends Fragment {

    private OnRecordingSavedListener recordingListener;
    private MediaRecorder recorder = null;
    private File outputFile = null;
    private ImageView recordIcon;
    long recordStartTime = 0;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement OnRecordingSavedListener; if it does not, attaching
            // fails with a ClassCastException that names the activity.
            recordingListener = (OnRecordingSavedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnFragmentInteractionListener"
            );
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(
                R.layout.fragment_sound_recorder, container, false
        );
        recordIcon = (ImageView) fragmentView.
                findViewById(R.id.recordSound);
        recordIcon.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN starts the take and ACTION_UP stops it; other actions such as
                // ACTION_MOVE are ignored. Returning true consumes the gesture, which is what lets
                // the later UP event reach this listener.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    startRecording();
                }
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    stopRecording();
                }
                return true;
            }
        });
        return fragmentView;
    }

    private static File createOutputFile() throws IOException {
        // The 24-hour timestamp makes the names sort by start time; a take started at 14:05:09
        // gets a name ending in _140509.mp3.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String fileName = "RECORDING_" + timeStamp + ".mp3";
        File root = new File(Environment.getExternalStorageDirectory() + "/Recordings");
        // Creates the Recordings folder the first time a take is made.
        if (!root.exists()) {
            root.mkdir();
        }
        return new File(root, fileName);
    }

    @Override
    public void onPause() {
        super.onPause();
        Log.d("Mkhan", "Audio recorder dialog on Pause");
        // A take still running when the fragment pauses is stopped and released. If stop throws,
        // the partial file is deleted; if not, the file stays on disk and is never passed to the
        // listener.
        if (recorder != null) {
            Toast.makeText(getActivity(), R.string.recording_cancelled, Toast.LENGTH_SHORT).show();
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                if (outputFile != null && outputFile.exists()) {
                    outputFile.delete();
                }
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Once this is cleared, the null check in stopRecording skips the callback after the
        // fragment detaches.
        recordingListener = null;
    }

    private void startRecording() {
        Log.d("Mkhan", "start recording");
        recordIcon.setImageResource(R.drawable.ic_audiorecord_stop);
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // MediaRecorder requires this order: audio source, then output format, then output file
        // and encoder, then prepare and start. Calling setOutputFormat after setAudioEncoder
        // throws an IllegalStateException.
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        try {
            outputFile = createOutputFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        recorder.setOutputFile(outputFile.getAbsolutePath());
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        try {
            recorder.prepare();
        } catch (IOException e) {
            Log.e("Mkhan", "prepare() failed");
            // When prepare fails, the recorder is released and set to null, and recordStartTime is
            // left unchanged, so no take begins.
            recorder.release();
            recorder = null;
            return;
        }
        recorder.start();
        // This holds the wall-clock start time until stopRecording replaces it with the elapsed
        // duration.
        recordStartTime = System.currentTimeMillis();
    }

    private void stopRecording() {
        Log.d("Mkhan", "stop recording");
        try {
            // A take started at 10,000 ms and stopped at 10,800 ms gives 800, which is under the
            // 1,000 ms limit, so the file is deleted. A stop at 12,500 ms gives 2,500, and the
            // path goes to the listener.
            recordStartTime = System.currentTimeMillis() - recordStartTime;
            recordIcon.setImageResource(R.drawable.ic_audiorecord_start);
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // No valid audio was captured: handled as a take that is too short.
                recordStartTime = 0;
            }
            recorder.release();
            recorder = null;
            outputFile.getAbsolutePath();
            if (recordStartTime < 1000) {
                if (outputFile != null && outputFile.exists()) {
                    outputFile.delete();
                }
            } else {
                if (recordingListener != null) {
                    recordingListener.onRecordingSaved(outputFile.getAbsolutePath());
                }
            }
            recordStartTime = 0;
        } catch (Exception e) {
        }
    }

    /**
     * The host activity implements this to receive the absolute path of each recording that lasts
     * at least one second.
     */
    public interface OnRecordingSavedListener {
        void onRecordingSaved(String audioPath);
    }

}
