/*
 * Runs a polling loop that takes audio frames from a shared FrameQueue, reads the codec, sample
 * rate, sample width and channel count from each frame's header word, decodes the payload with an
 * AAC, MP3 or GSM decoder created on first use, and passes the PCM bytes to the PlayerListener.
 * MP3 output is pulled in a loop and delivered inside its case, while AAC and GSM results go
 * through a common delivery step after the switch. stopDecoding clears the run flag and waits for
 * bHasStop. Only then does it release the GSM and MP3 decoders and wait for the MP3 feed thread
 * through mp3HasStop.
 */
package app.dataserver;

import com.mp3.MP3Decoder;
import szy.aac.AacDecoder;
import szy.gsm.GSMCodec;

public final class AudioDecodeThread extends Thread
{// Object Attributes
	private PlayerListener	listener;
	private FrameQueue		frameQueue		= null;
	/**
	 * Volatile because stopDecoding clears it from the caller's thread; the loop checks it once
	 * per frame or per 20 ms sleep.
	 */
	private volatile boolean	bRun			= false;
	/**
	 * Starts true and becomes false only when run begins, so stopDecoding called before the thread
	 * starts does not wait.
	 */
	private volatile boolean	bHasStop		= true;
	private GSMCodec		oGSMCodec		= null;
	/**
	 * A negative handle means no GSM decoder is ready; one is created again on each GSM frame
	 * while this stays negative.
	 */
	private int				iGsmHandle		= -1;
	MP3Decoder				oMP3Codec		= null;
	private AacDecoder		oAacCodec		= null;
	/**
	 * stopDecoding checks this up to seven times at 100 ms intervals before interrupting
	 * mp3Thread.
	 */
	volatile boolean		mp3HasStop		= true;
	private Mp3FeedThread	mp3Thread		= null;
	private int				samplerate;
	private int				channels;
	private int				bitsPerSample;

	public AudioDecodeThread(PlayerListener listener, FrameQueue frameQueue)
	{
		this.listener = listener;
		this.frameQueue = frameQueue;
	}

	@Override
	public final void run()
	{
		bHasStop = false;
		try
		{
			bRun = true;
			byte[] pRet = null;
			// Reused AAC output buffer; each result is copied into an exact-size array, so the
			// listener never receives this shared buffer.
			byte[] pAacOut = new byte[20480];
			Frame audioFrame = null;
			while (bRun)
			{
				audioFrame = frameQueue.poll();
				if (null != audioFrame)
				{// Decode according to the codec type
					// Header layout as read here: bits 28 and up give the codec, bits 24-27 the
					// channels, bits 16-23 the bits per sample and the low 16 bits the sample
					// rate. Example: 0x31101F40 gives codec 3, 1 channel, 16 bits, 8000 Hz.
					int codec = (int) (audioFrame.getHeader() >> 28);
					samplerate = (int) (audioFrame.getHeader() & 0xffffL);
					bitsPerSample = (int) ((audioFrame.getHeader() >> 16) & 0xffL);
					channels = (int) ((audioFrame.getHeader() >> 24) & 0xfL);
					// Stays zero for MP3 and unknown codecs, so the delivery block after the
					// switch runs only for AAC and GSM.
					int nResult = 0;
					switch (codec)
					{
						case 1:
						{// AAC
							// Starts at 1 so that an already created decoder skips Init and
							// decodes directly.
							int ret = 1;
							if (null == oAacCodec)
							{
								oAacCodec = new AacDecoder();
								ret = oAacCodec.Init();
								if (ret <= 0)
									oAacCodec = null;// initialised again with the next frame
							}
							if (ret > 0)
							{
								int inLen = audioFrame.getLength();
								nResult = oAacCodec.Decode(audioFrame.getData(), inLen, pAacOut, samplerate,
										channels);
								if (nResult > 0)
								{
									pRet = new byte[nResult];
									System.arraycopy(pAacOut, 0, pRet, 0, nResult);
								}
							}
						}
							break;
						case 3:
						{// MP3
							if (null == oMP3Codec)
							{
								oMP3Codec = new MP3Decoder();
								// Allocated only together with the decoder; GetPcmData fills it on
								// every later call.
								pRet = new byte[1152];
								oMP3Codec.Init();
								if (null == mp3Thread)
								{
									mp3Thread = new Mp3FeedThread(this);
									mp3Thread.start();
								}
							}
							int inLen = audioFrame.getLength();
							oMP3Codec.AddMP3Data(audioFrame.getData(), inLen);
							int nPcmLen;
							// Repeats until GetPcmData returns 0 or less, delivering each PCM
							// block as a separate exact-size copy.
							do
							{// loop while find frame
								nPcmLen = oMP3Codec.GetPcmData(pRet);
								if (nPcmLen > 0)
								{
									byte[] pcm = new byte[nPcmLen];
									System.arraycopy(pRet, 0, pcm, 0, nPcmLen);
									if (null != listener)
									{
										listener.onAudioData(pcm, pcm.length, samplerate, bitsPerSample, channels);
									}
								}
							}
							while (nPcmLen > 0);
						}
							break;
						case 4:
						{// GSM
							if (iGsmHandle < 0)
							{
								oGSMCodec = new GSMCodec();
								iGsmHandle = oGSMCodec.Init();
							}
							if (iGsmHandle >= 0)
							{
								// allocate the output buffer for this frame
								pRet = new byte[audioFrame.getLength() / 33 * 320];
								nResult = oGSMCodec.DecodeAudioData(audioFrame.getData(), audioFrame.getLength(),
										pRet, iGsmHandle);
							}
						}
							break;
						default:
							break;
					}
					// audio data has been decoded
					if (nResult > 0)
					{
						// After AAC decoding, the decoder's own sample rate and channel count
						// replace the header values given to the listener.
						if (1 == codec && null != oAacCodec)
						{
							samplerate = oAacCodec.GetSamplerates();
							channels = oAacCodec.GetChannels();
						}
						if (null != pRet && null != listener)
						{
							listener.onAudioData(pRet, nResult, samplerate, bitsPerSample, channels);
						}
					}
				}
				else
				{// need wait for new data
					try
					{
						// Sleeping 20 ms on an empty queue keeps the loop from spinning.
						Thread.sleep(20);
					}
					catch (Exception e)
					{
						// keep polling
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Set even after an exception ends the loop, so stopDecoding stops waiting.
		bHasStop = true;
		super.run();
	}

	public final void stopDecoding()
	{
		bRun = false;
		int nCount = 0;
		while (!bHasStop)
		{
			try
			{
				Thread.sleep(50);
				nCount++;
				// After the seventh 50 ms sleep, about 350 ms, the thread is interrupted and
				// joined instead of waited on further.
				if (nCount > 6)
				{
					interrupt();
					join();// the codecs below are released only once the decoding has ended
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		// Forced true so that a later call does not wait again.
		bHasStop = true;
		if (null != oGSMCodec && iGsmHandle >= 0)
		{
			oGSMCodec.Release(iGsmHandle);
			oGSMCodec = null;
			iGsmHandle = -1;
		}
		if (null != oMP3Codec)
		{
			// The MP3 decoder is released first. The feed thread then gets seven 100 ms checks of
			// mp3HasStop before it is interrupted.
			oMP3Codec.Release();
			nCount = 0;
			try
			{
				while (true)
				{
					if (mp3HasStop)
					{
						break;
					}
					Thread.sleep(100);
					nCount++;
					if (nCount > 6)
					{
						mp3Thread.interrupt();
						break;
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			mp3Thread = null;
			oMP3Codec = null;
		}
	}
};
