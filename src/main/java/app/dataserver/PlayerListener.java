package app.dataserver;

/**
 * What a ServerSession reports: its status codes, decoded RGB_565 video and PCM audio.
 */
public interface PlayerListener
{
	public abstract void onStatus(int code);

	public abstract void onVideoFrame(byte[] data, int length, int width, int height);

	public abstract void onAudioData(byte[] data, int length, int sampleRate, int bitsPerSample, int channels);
}
