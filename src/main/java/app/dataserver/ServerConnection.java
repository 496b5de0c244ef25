/*
 * Wraps one TCP link to the data server and acts as its message handler. Each received packet
 * becomes either a login reply or audio/video Frames pushed onto the two FrameQueues given at
 * construction. sendAndWait writes a packet and blocks on ackSemaphore, which onMessage releases
 * after recording a login reply in status and errorCode. Every delivered media packet drains and
 * then releases dataSemaphore, so waitForData sees at most one pending permit however many packets
 * came in. bIsSpeaking follows which audio packet form arrived last, and bShouldInform is raised
 * when it changes.
 */
package app.dataserver;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.Mina2.MessageHandler;
import com.Mina2.TcpConnector;

import szy.command.CommandCodec;

public final class ServerConnection implements MessageHandler
{// Object Attributes
	private TcpConnector	minaConn		= null;
	private Semaphore		ackSemaphore;
	private Semaphore		dataSemaphore;
	private int				status			= 0;
	private int				errorCode		= 0;
	private FrameQueue		videoQueue		= null;
	private FrameQueue		audioQueue		= null;
	private boolean			bIsSpeaking		= false;
	private boolean			bShouldInform	= false;

	public ServerConnection(FrameQueue videoQueue, FrameQueue audioQueue)
	{// set up the MINA connection
		// Both semaphores start with no permits, so waits block until onMessage releases one.
		ackSemaphore = new Semaphore(0);
		dataSemaphore = new Semaphore(0);
		minaConn = new TcpConnector((byte) 0);
		minaConn.setTimeout(60);
		minaConn.setHandler(this);
		this.videoQueue = videoQueue;
		this.audioQueue = audioQueue;
	}

	public final boolean connect(String serverIp, int port)
	{// connect to the data server
		return minaConn.connect(serverIp, port);
	}

	public final void disconnect(boolean bClean)
	{// close the connection
		minaConn.close(bClean);
	}

	public final void send(byte[] pData)
	{// async transmission
		minaConn.write(pData);
	}

	public final boolean sendAndWait(byte[] data, long timeout)
	{// synchronize transmission
		try
		{
			minaConn.write(data);
			// A login reply that arrives after the timeout leaves a permit behind, which the next
			// sendAndWait takes at once.
			return ackSemaphore.tryAcquire(timeout, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
		
	}

	public final boolean waitForData(long timeout)
	{// Wait Data For Timeout
		try
		{
			// True if any media packet arrived since the last successful wait, because onMessage
			// keeps at most one permit.
			return dataSemaphore.tryAcquire(timeout, TimeUnit.SECONDS);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return false;
		}
	}

	public final boolean isConnected()
	{
		return minaConn.isConnected();
	}
	// Protocol Methods

	@Override
	public final void onClosed()
	{

	}

	@Override
	public final void onMessage(Object pData)
	{// Data Frame Parsing
		byte[] content = (byte[]) pData;
		int headOffset = 0;
		int tagOffset;
		// Packets shorter than five bytes cannot hold a marker and a command byte, so they are
		// ignored.
		if (content.length < 5)
			return;
		headOffset = CommandCodec.indexOf(CommandCodec.tag("TCMD"), content);
		if (headOffset >= 0)
		{
			// The byte right after the TCMD marker is the command code; code 2 is a login reply
			// with a 4-byte result right after it.
			if (2 == content[headOffset + 4])
			{// login reply
				try
				{
					int result = CommandCodec.readInt(content, headOffset + 5);
					// Result 1 sets status 1, 4 sets 0, 10 sets -2, and 5 sets -1 and also reads
					// the next 4 bytes as the error code. Any other result releases nothing, so
					// sendAndWait times out.
					switch (result)
					{
						case 1:
						{
							status = 1;
							ackSemaphore.release();
							return;
						}
						case 4:
						{
							status = 0;
							ackSemaphore.release();
							return;
						}
						case 5:
						{
							status = -1;
							errorCode = CommandCodec.readInt(content, headOffset + 9);
							ackSemaphore.release();
							return;
						}
						case 10:
						{
							status = -2;
							ackSemaphore.release();
							return;
						}
					}
					return;
				}
				catch (Exception e)
				{
					e.printStackTrace();
					return;
				}
			}
			// Command 14 carries an audio frame after an AUSZ or AUYR tag; both forms set
			// bIsSpeaking.
			if (14 == content[headOffset + 4])
			{//audio device
				tagOffset = CommandCodec.indexOf(CommandCodec.tag("AUSZ"), content);
				if (tagOffset >= 0)
				{
					bIsSpeaking = true;
					deliverFrame(content, tagOffset, false, 12);
					dataSemaphore.drainPermits();
					dataSemaphore.release();
					return;
				}
				tagOffset = CommandCodec.indexOf(CommandCodec.tag("AUYR"), content);
				if (tagOffset >= 0)
				{
					bIsSpeaking = true;
					deliverFrame(content, tagOffset, true, 8);
					dataSemaphore.drainPermits();
					dataSemaphore.release();
					return;
				}
			}
		}
		else
		{
			// Packets without TCMD are tested for the tags VDYR, AUSZ, AUEX and AUYR in that
			// order, and the first tag found decides.
			tagOffset = CommandCodec.indexOf(CommandCodec.tag("VDYR"), content);
			if (tagOffset >= 0)
			{//video frame
				headOffset = tagOffset;
				int rowOffset = CommandCodec.indexOf("<!ROW>", content);
				// The payload runs from 28 bytes after the tag to 3 bytes before <!ROW>, and
				// requiring a gap above 31 keeps dataLen positive. Example: a tag at 0 and <!ROW>
				// at 100 give 69 payload bytes.
				if (rowOffset > headOffset + 31)
				{
					long timeStamp = CommandCodec.readUnsigned(content, headOffset + 4, 4, true);
					int kind = (int) CommandCodec.readUnsigned(content, headOffset + 12, 2, true);
					int slot = (int) CommandCodec.readUnsigned(content, headOffset + 14, 2, true);
					int dataLen = rowOffset - headOffset - 28 - 3;
					byte tailRate = content[content.length - 2];
					boolean slotBit = (content[rowOffset - 1] == 1);
					long flags = CommandCodec.readUnsigned(content, headOffset + 24, 4, true);
					// In the flags word, bits 11-15 give a candidate for bits, bit 16 goes to
					// flagA and bit 17 to flagB.
					int appendix = (int) ((flags >> 11) & 0x1f);
					int tickstamp = (int) ((flags >> 16) & 1);
					int hasAudio = (int) ((flags >> 17) & 1);
					// The top bit of the word at tag+20, or a byte of 1 just before <!ROW>, makes
					// the version 1, which is stored in the frame's offset field.
					int version = (int) ((CommandCodec.readUnsigned(content, headOffset + 20, 4, true) >> 31) & 1);
					if (version == 1 || slotBit)
					{
						version = 1;
					}
					else
					{
						version = 0;
					}
					// Prefers the flags value, then the second-to-last packet byte, each only when
					// it is in 1..30, else 12. Example: appendix 0 and tail byte 25 give 25.
					int bits = 12;
					if (0 < appendix && appendix <= 30)
					{
						bits = appendix;
					}
					else if (0 < tailRate && tailRate <= 30)
					{
						bits = tailRate;
					}
					// video data
					byte[] pRet = new byte[dataLen];
					System.arraycopy(content, headOffset + 28, pRet, 0, dataLen);
					Frame f = new Frame();
					f.setTimeStamp(timeStamp);
					f.setData(pRet);
					f.setLength(dataLen);
					f.setOffset(version);
					f.setBits(bits);
					f.setFlagA(tickstamp);
					f.setFlagB(hasAudio);
					f.setExtra(content[rowOffset - 3]);
					f.setKind(kind);
					f.setSlot(slot);
					videoQueue.add(f);
				}
				// Data is signalled even when the video frame was too short to queue.
				dataSemaphore.drainPermits();
				dataSemaphore.release();
				return;
			}
			// audio frame
			tagOffset = CommandCodec.indexOf(CommandCodec.tag("AUSZ"), content);
			if (tagOffset >= 0)
			{
				// A plain AUSZ after speaking packets raises bShouldInform and clears bIsSpeaking.
				if (bIsSpeaking)
					bShouldInform = true;
				bIsSpeaking = false;
				deliverFrame(content, tagOffset, false, 12);
				dataSemaphore.drainPermits();
				dataSemaphore.release();
				return;
			}
			// extended audio frame carrying the speaking flag
			tagOffset = CommandCodec.indexOf(CommandCodec.tag("AUEX"), content);
			if (tagOffset >= 0)
			{
				// Bit 0 of the word 16 bytes after the AUEX tag sets bIsSpeaking; only a change to
				// true raises bShouldInform.
				int iSwitch = (int) (CommandCodec.readUnsigned(content, tagOffset + 16, 4, true) & 1);
				boolean bRet = (iSwitch == 1);
				if (bRet != bIsSpeaking && bRet)
				{
					bShouldInform = true;
				}
				bIsSpeaking = bRet;
				deliverFrame(content, tagOffset, false, 20);
				dataSemaphore.drainPermits();
				dataSemaphore.release();
				return;
			}
			// audio frame without a header word
			tagOffset = CommandCodec.indexOf(CommandCodec.tag("AUYR"), content);
			if (tagOffset >= 0)
			{
				// Same transition as for a plain AUSZ, but the payload follows an 8-byte header
				// without a header word.
				if (bIsSpeaking)
				{ 
					bShouldInform = true;
				}
				bIsSpeaking = false;
				deliverFrame(content, tagOffset, true, 8);
				dataSemaphore.drainPermits();
				dataSemaphore.release();
				return;
			}
		}
	}

	/**
	 * Copies one audio payload, starting headerLength bytes after the tag, into a new Frame on the
	 * audio queue. The header word at tag+8 is read except when isMp3, which leaves it 0 and so
	 * gives codec 0. With a 20-byte header, the length comes from tag+12 and must be below 10240.
	 * Otherwise codec 0 gets 180 bytes, codec 4 gets 330, and any other codec queues nothing.
	 */
	private void deliverFrame(byte[] content, int tagOffset, boolean isMp3, int headerLength)
	{
		byte[] pRet = null;
		int codec = 0;
		long timeStamp = 0;
		long mark = 0;
		if (!isMp3)
		{
			mark = CommandCodec.readUnsigned(content, tagOffset + 8, 4, true);
		}
		if (20 == headerLength)
		{
			long length = CommandCodec.readUnsigned(content, tagOffset + 12, 4, true);
			if (length >= 0 && length < 10240)
				pRet = new byte[(int) length];
		}
		else
		{
			codec = (int) (mark >> 28);
			switch (codec)
			{
				case 0:
					pRet = new byte[180];
					break;
				case 4:
					pRet = new byte[330];
					break;
			}
		}
		// Drops the frame when fewer bytes follow the header than the payload size, so the copy
		// cannot run past the packet end.
		if (null != pRet && (tagOffset + headerLength < 0 || content.length - (tagOffset + headerLength) < pRet.length))
		{// payload does not fit into the received packet
			pRet = null;
		}
		if (null != pRet)
		{
			System.arraycopy(content, tagOffset + headerLength, pRet, 0, pRet.length);
			// audio data
			Frame bFrame = new Frame();
			timeStamp = CommandCodec.readUnsigned(content, tagOffset + 4, 4, true);
			// A pending bShouldInform is cleared once a frame is queued while not speaking.
			if (!bIsSpeaking && bShouldInform)
			{
				bShouldInform = false;
				//表示说话结束
			}
			bFrame.setTimeStamp(timeStamp);
			bFrame.setData(pRet);
			bFrame.setLength(pRet.length);
			// Audio frames always carry 1 in the offset field.
			bFrame.setOffset(1);
			bFrame.setHeader(mark);
			audioQueue.add(bFrame);
		}
	}

	public final int getStatus()
	{
		return status;
	}

	public final int getResultCode()
	{
		return errorCode;
	}
}
