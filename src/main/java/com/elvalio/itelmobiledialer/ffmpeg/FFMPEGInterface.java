package com.elvalio.itelmobiledialer.ffmpeg;

import android.util.Log;

/**
 * The video codec through JNI to the native FFmpeg library "ffmpeg". The encoder takes I420
 * frames and writes Annex-B NAL units (00 00 01 start codes); the decoder takes one received
 * frame and writes ARGB pixels at the size given to initdecoder.
 * Where the native library is not there, a subclass that does the same work in Java may be set
 * with setInstance; without either, isAvailable is false and video calling is not offered.
 */
public class FFMPEGInterface {

	private static FFMPEGInterface instance;
	private static boolean nativeLoaded = false;

	static {
		try {
			System.loadLibrary("ffmpeg");
			nativeLoaded = true;
		} catch (UnsatisfiedLinkError e) {
			Log.w("FFMPEGInterface", "native ffmpeg not loaded: " + e.getMessage());
		}
	}

	public static synchronized FFMPEGInterface getInstance() {
		if (instance == null)
			instance = new FFMPEGInterface();
		return instance;
	}

	public static synchronized void setInstance(FFMPEGInterface codec) {
		instance = codec;
	}

	/**
	 * True when the native library loaded or a Java codec was set.
	 */
	public static synchronized boolean isAvailable() {
		return nativeLoaded || (instance != null && instance.getClass() != FFMPEGInterface.class);
	}

	public native int initencoder(int codec, int width, int height, int fps, int bitrate);

	/**
	 * Encodes one I420 frame of inLen bytes; returns the number of bytes written to out, 0 when
	 * there is no output.
	 */
	public native int encode(byte[] in, int inLen, byte[] out);

	public native void closeencoder();

	public native int initdecoder(int codec, int width, int height);

	/**
	 * Decodes one frame of inLen bytes into ARGB pixels; returns the number of pixels written,
	 * 0 while no picture can be shown yet.
	 */
	public native int decode(byte[] in, int inLen, int[] argbOut);

	public native void closedecoder();
}
