/*
 * Plays the camera clip from the local platform's data server through ServerSession and PlayView,
 * then checks the pictures, the stopping and the refusals. Each decoded frame reaches the Platform
 * recorder as {"video", width, height, rgb}, where rgb is the middle pixel's RGB565 value widened
 * to 24 bits. The tests compare that value with the clip's single colour. Cameras are found either
 * through the state list (connectById) or through a node's children (connectTo).
 */
package szy.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.dataserver.ServerSession;

@RunWith(RobolectricTestRunner.class)
public class VideoTest
{
	/** The one colour of stubs/media/camera.h264, 176x144. */
	private static final int	CLIP_COLOUR	= 0x2080e0;

	/**
	 * frame[3] is built from 565 data, so the clip colour 0x2080e0 arrives as 0x241C and widens
	 * back to 0x2080e0. Even so, alike lets each channel differ by up to 24.
	 */
	private static void assertClipFrame(Object[] frame)
	{
		assertEquals(176, frame[1]);
		assertEquals(144, frame[2]);
		assertTrue(Integer.toHexString((Integer) frame[3]), Platform.alike(CLIP_COLOUR, (Integer) frame[3]));
	}

	/** A ServerSession that plays cam1, found by connectById in the camera list. */
	private static ServerSession playing(Platform recorder) throws Exception
	{
		Platform.cameraStates("cam1");
		ServerSession session = new ServerSession();
		session.setListener(recorder);
		assertEquals(CameraStatus.STATE_ONLINE, session.connectById("cam1"));
		return session;
	}

	@Test
	public void connectByIdPlaysTheClip() throws Exception
	{
		Platform recorder = new Platform();
		ServerSession session = playing(recorder);
		assertClipFrame(recorder.next("video"));
		session.Stop();
	}

	@Test
	public void connectToPlaysTheClip() throws Exception
	{
		Platform recorder = new Platform();
		Platform.login(Platform.client(recorder), recorder, "demo", "demo123");
		// Asks for site1's children and waits for nodelistCallback, so the list that holds cam2
		// has arrived before connectTo.
		AppContext.getSession().getClient().sendNodeCommand("site1", 1);
		recorder.next("nodes");
		ServerSession session = new ServerSession();
		session.setListener(recorder);
		assertEquals(1, session.connectTo("site1", "cam2"));
		assertClipFrame(recorder.next("video"));
		session.Stop();
	}

	@Test
	public void keyFrameRequestThenStop() throws Exception
	{
		Platform recorder = new Platform();
		ServerSession session = playing(recorder);
		recorder.next("video");
		session.requestKeyFrame();
		// Clearing after the request drops the frames recorded so far, so the asserted frame comes
		// after requestKeyFrame.
		recorder.events.clear();
		assertClipFrame(recorder.next("video"));
		session.Stop();
		// A video event in the 1.5 s after clearing would mean streaming went on. The server sends
		// a frame every 1000 / fps ms, with fps 10 unless the config sets it.
		recorder.events.clear();
		Thread.sleep(1500);
		for (Object[] event : recorder.events)
			assertTrue(!"video".equals(event[0]));
	}

	@Test
	public void stopRightAfterTheStartEndsThePlaying() throws Exception
	{
		Platform recorder = new Platform();
		playing(recorder).Stop();
		PlayView view = new PlayView(RuntimeEnvironment.getApplication());
		view.setInfoListener(recorder);
		view.Play(new String[] {"127.0.0.1"}, Platform.stub().controlPort(), "cam1", "demo", "demo123");
		view.Stop();
		// neither's data connection thread goes on playing
		Thread.sleep(2500);
		assertEquals(0, Platform.threads("ReconnectThread"));
	}

	@Test
	public void sendControlReachesTheDataServer() throws Exception
	{
		Platform recorder = new Platform();
		ServerSession session = playing(recorder);
		recorder.next("video");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The server runs in this JVM and prints "control <camera> a b c" for each DMCT packet of
		// type 5 it receives. Capturing System.out therefore shows whether sendControl got
		// through; the loop waits up to 50 × 100 ms.
		System.setOut(new PrintStream(printed, true));
		try
		{
			session.sendControl(1, 2, 3);
			for (int i = 0; i < 50 && !printed.toString().contains("control cam1 1 2 3"); i++)
				Thread.sleep(100);
		}
		finally
		{
			System.setOut(out);
			session.Stop();
		}
		assertTrue(printed.toString().contains("control cam1 1 2 3"));
	}

	@Test
	public void playViewDrawsTheCamera() throws Exception
	{
		Platform recorder = new Platform();
		PlayView view = new PlayView(RuntimeEnvironment.getApplication());
		view.setInfoListener(recorder);
		view.Play(new String[] {"127.0.0.1"}, Platform.stub().controlPort(), "cam1", "demo", "demo123");
		// Info code 100 must be the first info callback. The 300 ms sleep lets frames be decoded
		// before Stop.
		assertEquals(100, recorder.next("info")[1]);
		Thread.sleep(300);
		view.Stop();
		assertEquals(176, view.frameBitmap.getWidth());
		assertTrue(Platform.alike(CLIP_COLOUR, view.frameBitmap.getPixel(88, 72)));
		// The view is laid out at twice the clip's 176x144. The assert expects the clip colour
		// near the bottom-right corner, so the frame must be scaled to fill the view.
		view.layout(0, 0, 352, 288);
		Bitmap screen = Bitmap.createBitmap(352, 288, Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(screen));
		assertTrue(Platform.alike(CLIP_COLOUR, screen.getPixel(340, 280)));
	}

	@Test
	public void fullAndUnknownCamerasAreReported() throws Exception
	{
		Platform recorder = new Platform();
		PlayView view = new PlayView(RuntimeEnvironment.getApplication());
		view.setInfoListener(recorder);
		view.Play(new String[] {"127.0.0.1"}, Platform.stub().controlPort(), "cam6", "demo", "demo123");
		// The test expects 103 for cam6 and 104 for an id the config lacks. The data server
		// answers 5 with the limit once a camera has its configured number of viewers, and 10 for
		// an unknown camera.
		assertEquals(103, recorder.next("info")[1]);
		view.Play(new String[] {"127.0.0.1"}, Platform.stub().controlPort(), "nope", "demo", "demo123");
		assertEquals(104, recorder.next("info")[1]);
	}
}
