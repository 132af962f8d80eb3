/*
 * Holds a private copy of a byte range with started and finished markers that can only be set,
 * never cleared.
 */
package com.elvalio.itelmobiledialer.video.encoding;

public final class NalFragment {
	
	private byte [] data = null;
	private boolean started;
	private boolean finished;
	
	public NalFragment(byte []buffer)
	{
		started = false;
		finished = false;
		
		data = new byte[buffer.length];
		
		System.arraycopy(buffer, 0, data, 0, buffer.length);
	}
	
	
	/**
	 * Copies len bytes from startOffset; the markers keep their default false.
	 */
	public NalFragment(byte [] buffer, int startOffset, int len) {
		data = new byte[len];
		System.arraycopy(buffer, startOffset, data, 0, len);
	}


	/**
	 * Returns a fresh copy so callers cannot alter the stored bytes.
	 */
	public final byte[] getData()
	{
		byte[] returnSlice = new byte[data.length];
		System.arraycopy(data, 0, returnSlice, 0, data.length);
		return returnSlice;
	}
	
	
	public final int getLength()
	{
		return data.length;
	}
	
	public final boolean isStarted()
	{
		return started;
	}
	
	public final boolean isFinished()
	{
		return finished;
	}
	
	public final void markStarted()
	{
		started = true;
	}
	
	public final void markFinished()
	{
		finished = true;
	}
	
}
