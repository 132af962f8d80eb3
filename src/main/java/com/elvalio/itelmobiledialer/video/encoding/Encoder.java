/*
 * Provides the shared state for video encoders: frame size, a bitrate and frame rate chosen from a
 * stored preference, a bounded packet queue and an optional worker that runs on its own thread.
 * Subclasses implement encodeFrame and close, and must assign worker before startWorker or
 * stopWorker have any effect.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvalio.itelmobiledialer.util.VideoBitrateOptions;

import java.util.concurrent.ArrayBlockingQueue;

import worker.WorkerTask;

public abstract class Encoder {

    public class ColorFormatNotSupportedException extends Exception{
        @Override
        public String getMessage(){
            return "Color Format Not supported" ;
        }
    }

	abstract public void encodeFrame(byte[] input);
	abstract public void close();
	WorkerTask worker=null;
	ArrayBlockingQueue queue = new ArrayBlockingQueue(100);
    int width, height, bitrate = 128000, fps=15;
    long timestamp=0;
    byte[] convertedFrame = null, scratchBuffer =null;
    boolean opened=false;
    Context context;
    String curBitrate;

    /**
     * The stored index (default 2) picks an option string; matching it against options 0, 1 and 3
     * gives 320 kbps at 20 fps, 160 kbps at 15 fps or 80 kbps at 10 fps, and anything else falls
     * back to 128 kbps at 15 fps.
     */
    public Encoder(int width, int height, Context context) {
        String[] bitRateOptions = VideoBitrateOptions.options;
        curBitrate = bitRateOptions[2];
        this.width=width;
        this.height=height;
        this.context=context;
        SharedPreferences sharedPreferencesBitrate=context.getSharedPreferences("MobileDialer",Context.MODE_PRIVATE);
        int bitrateIndex=sharedPreferencesBitrate.getInt("video_bitrate",2);
        curBitrate=bitRateOptions[bitrateIndex];
        if (curBitrate.equalsIgnoreCase(bitRateOptions[0])) {
            bitrate = 320000;
            fps=20;
        } else if (curBitrate.equalsIgnoreCase(bitRateOptions[1])) {
            bitrate = 160000;
            fps=15;
        } else if (curBitrate.equalsIgnoreCase(bitRateOptions[3])) {
            bitrate = 80000;
            fps=10;
        } else {
            bitrate = 128000;
            fps=15;
        }
    }
	
	public final void setTimestamp(long timestamp){
		this.timestamp = timestamp;
	}
	
	public final void startWorker(){
		if(worker==null)
			return;
		new Thread(worker).start();
	}
	
	public final void stopWorker(){
		if(worker==null)
			return;
		worker.stop();
	}
	
}
