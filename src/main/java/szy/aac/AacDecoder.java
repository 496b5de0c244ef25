/*
 * Declares native AAC decoding methods, all implemented in library FaacDecode, which loads when
 * the class first initializes.
 */
package szy.aac;

public class AacDecoder {

	static {
		System.loadLibrary("FaacDecode");
	}

	public native int Init();

	public native int Decode(byte[] src, int inLen, byte[] dest, int sampleRate, int channels); 
	// src:AAC原始数据
	// dest:PCM格式数据
	public native int GetSamplerates();

	public native int GetChannels();

}
