/*
 * Wraps a private copy of one NAL unit's bytes, built from an array, a slice or a sequence of
 * fragments, and reads header fields from its first byte.
 */
package com.elvalio.itelmobiledialer.video.encoding;

import java.io.Serializable;

public class NalUnit implements Serializable{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Stays empty when a constructor receives null, so getType and getNalRefIdc return -1.
	 */
	private byte [] buf = new byte[0];
	
	public NalUnit(byte [] data)
	{
		if(data == null)
			return;
		
		buf = new byte[data.length];
		System.arraycopy(data, 0, buf, 0, data.length);
	}
	
	public NalUnit(byte [] buffer, int start, int length){
		if(buffer == null)
			return;
		
		// length bytes are copied from start, so start plus length must not exceed buffer length.
		buf = new byte[length];
		System.arraycopy(buffer, start, buf, 0, length);
	}
	
	public NalUnit(NalFragment [] frag)	{

		// Fragments are joined in order through this buffer, so their total length must not exceed
		// 65536 bytes.
		byte [] tmp = new byte[65536];

		int pos = 0;

		for(int i=0; i<frag.length; i++)
		{
			byte [] data = frag[i].getData();
			System.arraycopy(data, 0, tmp, pos, data.length);

			pos += data.length;
		}

		buf = new byte[pos];
		System.arraycopy(tmp, 0, buf, 0, pos);
	}
	
	
	public byte getHeader()	{
		return buf[0];
	}
	
	public int getLength() {
		if(buf == null)
			return 0;
		
		return buf.length;
	}
	
	public int getNalRefIdc()
	{
		if(buf==null || buf.length == 0)
			return -1;

		// Bits 5 and 6 of the header; a header of 0x67 gives 3, and getType gives 7.
		return (buf[0] & 0x60)  >> 5;
	}
	
	public byte [] getNalUnitData()	{
		if(buf == null)
			return new byte[0];

		byte [] nal = new byte[buf.length];
		System.arraycopy(buf, 0, nal, 0, buf.length);
		return nal;
	}
	
	
	public int getType()
	{
		if(buf==null)
			return -1;
		
		if(buf.length > 0)
			return buf[0] & 0x1F;
		else
			return -1;
	}
	
}
