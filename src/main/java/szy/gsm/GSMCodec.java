/*
 * Declares native GSM decoding calls from library GsmCodec; Release and DecodeAudioData each take
 * an int handle.
 */
package szy.gsm;

public class GSMCodec {

	/* 用于gsm转码*/
	static {
		System.loadLibrary("GsmCodec");
	}

	public native int Init();

	public native int Release(int handle);  

	public native int DecodeAudioData(byte[] src, int inLen, byte[] dest, int handle);

}
