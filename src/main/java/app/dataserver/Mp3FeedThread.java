package app.dataserver;

/**
 * Runs the MP3 decoder's decoding loop, which lasts until the decoder is released.
 */
final class Mp3FeedThread extends Thread
{
	private AudioDecodeThread	owner;

	Mp3FeedThread(AudioDecodeThread owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.mp3HasStop = false;
		owner.oMP3Codec.StartDecode();
		owner.mp3HasStop = true;
	}
}
