/*
 * Exposes native MP3 decoding; loading this class loads library mad, which implements every
 * method.
 */
package com.mp3;

public class MP3Decoder {
	
	static
	{
		System.loadLibrary("mad");
	}
	
	public native int  Init();
	public native int  StartDecode();
	public native int  AddMP3Data(byte[] buf,int len);
	public native int  GetPcmData(byte[] buf);
	public native int  Release();

}
