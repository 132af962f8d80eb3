package com.elvalio.itelmobiledialer.video.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;
import android.view.SurfaceHolder;

import com.elvalio.itelmobiledialer.ffmpeg.FFMPEGInterface;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Decodes the received frames on its own thread and draws each picture on the remote surface.
 * addFrame is called from the receiver thread.
 */
public class VideoPlayer implements Runnable {
	public static volatile boolean playing = false;

	private final SurfaceHolder holder;
	private final int codecType;
	private final int width;
	private final int height;
	private final ArrayBlockingQueue<VideoFrame> frames = new ArrayBlockingQueue<VideoFrame>(30);
	private FFMPEGInterface decoder;
	private int[] pixels;
	private Bitmap bitmap;
	private Thread thread;
	private volatile boolean running = false;
	private volatile boolean hasPicture = false;

	public VideoPlayer(SurfaceHolder holder, int codecType, int width, int height) {
		this.holder = holder;
		this.codecType = codecType;
		this.width = width;
		this.height = height;
	}

	/**
	 * A full queue drops its oldest frame, so the picture stays current.
	 */
	public void addFrame(VideoFrame frame) {
		while (!frames.offer(frame))
			frames.poll();
	}

	public synchronized void prepare() {
		decoder = FFMPEGInterface.getInstance();
		decoder.initdecoder(codecType, width, height);
		pixels = new int[width * height];
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	public synchronized void play() {
		if (running)
			return;
		running = true;
		thread = new Thread(this, "VideoPlayer");
		thread.start();
	}

	public synchronized void stopPlayback() {
		playing = false;
		running = false;
		if (thread != null) {
			thread.interrupt();
			thread = null;
		}
		if (decoder != null) {
			decoder.closedecoder();
			decoder = null;
		}
		frames.clear();
	}

	/**
	 * The last decoded picture, or null before the first.
	 */
	public Bitmap getPicture() {
		return hasPicture ? bitmap : null;
	}

	@Override
	public void run() {
		while (running) {
			VideoFrame frame;
			try {
				frame = frames.poll(500, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				return;
			}
			if (frame == null)
				continue;
			synchronized (this) {
				if (!running || decoder == null)
					return;
				byte[] data = frame.getData();
				// An H.263+ picture start omits the first two zero bytes of the start code
				// (RFC 4629, P bit); they are put back before decoding.
				if (frame.getType() == VideoFrame.H263_PLUS) {
					byte[] full = new byte[data.length + 2];
					System.arraycopy(data, 0, full, 2, data.length);
					data = full;
				}
				int n = decoder.decode(data, data.length, pixels);
				if (n > 0)
					draw();
			}
		}
	}

	private void draw() {
		bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
		hasPicture = true;
		Canvas canvas = holder.lockCanvas();
		if (canvas == null) {
			Log.w("VideoPlayer", "remote surface not ready");
			return;
		}
		try {
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), null);
		} finally {
			holder.unlockCanvasAndPost(canvas);
		}
	}
}
