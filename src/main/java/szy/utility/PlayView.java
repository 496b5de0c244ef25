package szy.utility;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.AudioTrack;
import android.view.View;

import app.dataserver.ServerSession;

/**
 * A ready view that plays a camera: its video is drawn scaled into the view and its audio goes to
 * an AudioTrack. VideoPlayCallback fills the fields below.
 */
public class PlayView extends View
{
	/**
	 * Playing news: 100 playing, 101 server timeout, 102 no data, 103 viewer limit, 104 camera not
	 * authorised.
	 */
	public interface InfoListener
	{
		public abstract void infoCallback(int code, String message);
	}

	InfoListener			infoListener;
	int						videoWidth;
	int						videoHeight;
	Bitmap					frameBitmap;
	int						audioSampleRate;
	int						audioBitsPerSample;
	int						audioChannels;
	AudioTrack				audioTrack;
	private ServerSession	session;

	public PlayView(Context context)
	{
		super(context);
	}

	public final void setInfoListener(InfoListener infoListener)
	{
		this.infoListener = infoListener;
	}

	/**
	 * Asks the control server for the camera's data server (2003) and plays the camera from there.
	 */
	public final void Play(String[] controlAddrs, int controlPort, String cameraId, String userName, String password)
	{
		session = new ServerSession();
		session.setListener(new VideoPlayCallback(this));
		session.connectViaControl(controlAddrs, controlPort, cameraId, userName, password);
	}

	public final void Stop()
	{
		if (null != session)
		{
			session.Stop();
			session = null;
		}
		if (null != audioTrack)
		{
			audioTrack.release();
			audioTrack = null;
			audioSampleRate = 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		Bitmap bitmap = frameBitmap;
		if (null != bitmap)
		{
			canvas.drawBitmap(bitmap, null, new Rect(0, 0, getWidth(), getHeight()), null);
		}
	}
}
