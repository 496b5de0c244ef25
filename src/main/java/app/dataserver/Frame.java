/*
 * Carries one received audio or video unit from ServerConnection through a FrameQueue to a
 * decoding thread. It holds the payload array with its valid length, a timestamp, and fields
 * parsed from the packet. It is a plain mutable holder that stores the array by reference.
 */
package app.dataserver;

public final class Frame
{// Object Attributes
	private long	timeStamp;
	private int		length;
	private byte[]	data;
	/**
	 * ServerConnection stores a 0/1 version flag here for video and always 1 for audio, not a
	 * position in data.
	 */
	private int		offset;
	/**
	 * For video, ServerConnection stores a value from 1 to 30 here, 12 by default.
	 */
	private int		bits;
	private int		flagA;
	private int		flagB;
	private int		extra;
	private int		kind	= 0;
	private int		slot	= 0;
	/**
	 * For audio, the packed word that AudioDecodeThread splits into codec, channels, sample width
	 * and sample rate; left 0 for video.
	 */
	private long	header;

	public final int getKind()
	{
		return kind;
	}

	public final void setKind(int kind)
	{
		this.kind = kind;
	}

	public final int getSlot()
	{
		return slot;
	}

	public final void setSlot(int slot)
	{
		this.slot = slot;
	}

	public final int getExtra()
	{
		return extra;
	}

	public final void setExtra(int extra)
	{
		this.extra = extra;
	}

	public final int getFlagA()
	{
		return flagA;
	}

	public final void setFlagA(int flagA)
	{
		this.flagA = flagA;
	}

	public final int getFlagB()
	{
		return flagB;
	}

	public final void setFlagB(int flagB)
	{
		this.flagB = flagB;
	}

	public final long getHeader()
	{
		return header;
	}

	public final void setHeader(long header)
	{
		this.header = header;
	}

	public final int getOffset()
	{
		return offset;
	}

	public final void setOffset(int offset)
	{
		this.offset = offset;
	}

	public final void setTimeStamp(long timeStamp)
	{
		this.timeStamp = timeStamp;
	}

	public final long getTimeStamp()
	{
		return timeStamp;
	}

	public Frame()
	{// Object Initialize
		super();
		length = 0;
		data = null;
	}

	public final int getLength()
	{
		return length;
	}

	public final void setLength(int length)
	{
		this.length = length;
	}

	public final byte[] getData()
	{
		return data;
	}

	public final void setData(byte[] data)
	{
		this.data = data;
	}

	public final int getBits()
	{
		return bits;
	}

	public final void setBits(int bits)
	{
		this.bits = bits;
	}
};
