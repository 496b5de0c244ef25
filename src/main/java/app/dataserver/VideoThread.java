/*
 * Pulls H.264 access units from a FrameQueue on its own thread. It decodes them with jcodec and
 * passes each picture to the PlayerListener as little-endian RGB_565, cut to the picture's visible
 * size. Frames are dropped until an IDR frame arrives, and the same happens again after
 * requestKeyFrame or any decode error, so decoding restarts from a picture that needs no earlier
 * one. stopDecoding clears bRun and then waits on bHasStop, which run sets once its loop ends.
 */
package app.dataserver;

import java.nio.ByteBuffer;
import java.util.List;

import org.jcodec.codecs.h264.H264Decoder;
import org.jcodec.codecs.h264.H264Utils;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;

/**
 * Decodes the H.264 access units of the video queue and hands each picture on as RGB_565.
 */
public final class VideoThread extends Thread
{
	private PlayerListener	listener;
	private FrameQueue		frameQueue;
	private volatile boolean	bRun			= false;
	private boolean			bHasStop		= true;
	private volatile boolean	waitKeyFrame	= true;

	public VideoThread(PlayerListener listener, FrameQueue frameQueue)
	{
		this.listener = listener;
		this.frameQueue = frameQueue;
	}

	@Override
	public final void run()
	{
		bHasStop = false;
		bRun = true;
		H264Decoder decoder = new H264Decoder();
		// One decode target is reused for every frame; 1088 is 1080 rounded up to whole 16-pixel
		// macroblocks.
		byte[][] buffer = Picture.create(1920, 1088, ColorSpace.YUV420J).getData();
		while (bRun)
		{
			Frame frame = frameQueue.poll();
			if (null == frame)
			{
				try
				{
					// An empty queue is polled again every 10 ms rather than spun on.
					Thread.sleep(10);
				}
				catch (Exception e)
				{
					// keep polling
				}
				continue;
			}
			try
			{
				List<ByteBuffer> nals = H264Utils.splitFrame(ByteBuffer.wrap(frame.getData(), 0, frame.getLength()));
				// until a key frame comes, the frames that refer to earlier ones are dropped
				if (waitKeyFrame && !H264Utils.idrSlice(nals))
					continue;
				waitKeyFrame = false;
				Picture picture = decoder.decodeFrameFromNals(nals, buffer);
				if (null != picture && null != listener)
				{
					byte[] rgb565 = toRgb565(picture);
					listener.onVideoFrame(rgb565, rgb565.length, picture.getCroppedWidth(), picture.getCroppedHeight());
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
				// After a failure the decoder's reference pictures may be unusable, so decoding
				// waits for the next IDR frame.
				waitKeyFrame = true;
			}
		}
		bHasStop = true;
	}

	private static byte[] toRgb565(Picture picture)
	{
		Picture rgb = Picture.create(picture.getWidth(), picture.getHeight(), ColorSpace.RGB);
		ColorUtil.getTransform(picture.getColor(), ColorSpace.RGB).transform(picture, rgb);
		byte[] data = rgb.getPlaneData(0);
		int width = picture.getCroppedWidth();
		int height = picture.getCroppedHeight();
		byte[] out = new byte[width * height * 2];
		for (int y = 0, o = 0; y < height; y++)
		{
			for (int x = 0; x < width; x++, o += 2)
			{
				// Rows are stepped by the full width at three bytes a pixel, while only the
				// cropped columns and rows are copied.
				int i = (y * picture.getWidth() + x) * 3;
				// Each channel byte plus 128 is cut to 5, 6 and 5 bits: a red byte of 127 gives
				// 255, then 31, placed at bit 11 as 0xF800.
				int pixel = ((data[i] + 128) >> 3) << 11 | ((data[i + 1] + 128) >> 2) << 5 | ((data[i + 2] + 128) >> 3);
				// Low byte first, so 0xF800 is written as 0x00 then 0xF8.
				out[o] = (byte) pixel;
				out[o + 1] = (byte) (pixel >> 8);
			}
		}
		return out;
	}

	/**
	 * Frames are skipped until the next IDR frame.
	 */
	public final void requestKeyFrame()
	{
		waitKeyFrame = true;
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
				// The seventh 50 ms sleep, about 350 ms in, gives up the wait and interrupts the
				// thread.
				if (++nCount > 6)
				{
					interrupt();
					break;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		bHasStop = true;
	}
}
