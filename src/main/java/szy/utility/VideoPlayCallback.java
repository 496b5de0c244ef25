package szy.utility;

import android.graphics.Bitmap;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.nio.ByteBuffer;

import app.dataserver.PlayerListener;

/**
 * 视频播放响应回调
 */
final class VideoPlayCallback implements PlayerListener 
{
	private PlayView view;
	
	VideoPlayCallback(PlayView view)
	{
		this.view = view;
	}
	
	public final void onVideoFrame(byte[] bytedata, int length, int width, int height) 
	{
    	Bitmap bitmap;

    	// Any size change, not only the first frame, reports 100 and reallocates the bitmap.
    	if(width != view.videoWidth || height != view.videoHeight) 
    	{
    		if(view.infoListener != null) 
        	{
        		view.infoListener.infoCallback(100, "视频播放成功");
        	}
    		
			view.videoWidth = width;
			view.videoHeight = height;
			// RGB_565 uses 2 bytes per pixel, so length must cover width*height*2. For 640x480
			// that is 614400 bytes, or copyPixelsFromBuffer throws.
			view.frameBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
		}
    		
		bitmap = view.frameBitmap;
		ByteBuffer bytebuffer = ByteBuffer.wrap(bytedata, 0, length);
		bitmap.copyPixelsFromBuffer(bytebuffer);		
		// postInvalidate may be called from any thread.
		view.postInvalidate();		
    }

    public final void onAudioData(byte[] bytedata, int length, int sampleRate, int bitsPerSample, int channels) 
    {
    	try 
    	{
    		// The track is rebuilt only when the format changes, and the old one is stopped and
    		// released first. The format is kept once its track plays, so a failed one is tried again.
    		if(sampleRate != view.audioSampleRate || bitsPerSample != view.audioBitsPerSample || channels != view.audioChannels) 
    		{
    			if(view.audioTrack != null) 
    			{
    				try 
    				{
    					view.audioTrack.stop();
					} 
    				catch(IllegalStateException illegalstateexception) 
					{
    					illegalstateexception.printStackTrace();
					}
    				
    				view.audioTrack.release();
    				view.audioTrack = null;
    			}
    			
    			int audioFormat;
    			// Any size other than 16 is treated as 8-bit.
    			if(bitsPerSample == 16) 
    			{
    				audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    			}
    			else
    			{
    				audioFormat = AudioFormat.ENCODING_PCM_8BIT;
    			}

    			int channelConfig;
    			// Any count other than 1 is treated as stereo.
    			if(channels == 1)
    			{
    				channelConfig = AudioFormat.CHANNEL_OUT_MONO;
    			}
    			else 
    			{
    				channelConfig = AudioFormat.CHANNEL_OUT_STEREO;
    			}

    			int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    			// Twice the minimum buffer (3528 becomes 7056). A negative error size makes the
    			// constructor throw, which is caught below.
    			view.audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, audioFormat, minBufferSize << 1, AudioTrack.MODE_STREAM);
    			view.audioTrack.play();
    			view.audioSampleRate = sampleRate;
    			view.audioBitsPerSample = bitsPerSample;
    			view.audioChannels = channels;
    		}
    		view.audioTrack.write(bytedata, 0, length);
		} 
    	catch(Exception exception) 
    	{
    		exception.printStackTrace();
    	}
    }

    /**
     * Maps player errors to info codes. Every code, including unlisted ones, stops the view.
     */
    public final void onStatus(int code) 
    {
		switch(code) 
		{
		case -3:
			if(view.infoListener != null) 
			{
				view.infoListener.infoCallback(102, "音视频数据接收失败");
			}
			break;
			
		case -4:
			if(view.infoListener != null) 
			{
				view.infoListener.infoCallback(101, "连接服务器超时");
			}
			//服务器连接异常，连接超时
			break;
			
		case -1:
			if(view.infoListener != null) 
			{
				view.infoListener.infoCallback(103, "已经达到观看人数上限");
			}
			//摄像头观看人数已达到上限
			break;
			
		case -5:
			if(view.infoListener != null) 
			{
				view.infoListener.infoCallback(104, "服务器信息认证失败，无法获取到摄像头信息");
			}
			//服务器信息认证失败，无法获取到摄像头信息
			break;

		}
		
		view.Stop();
	}
}
