package app.dataserver;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Frames handed from the connection's reader to a decoding thread.
 */
public final class FrameQueue
{
	private final ConcurrentLinkedQueue<Frame>	frames	= new ConcurrentLinkedQueue<Frame>();

	public final void add(Frame frame)
	{
		frames.add(frame);
	}

	/**
	 * The oldest frame, or null when there is none.
	 */
	public final Frame poll()
	{
		return frames.poll();
	}
}
