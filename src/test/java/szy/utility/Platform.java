package szy.utility;

import java.io.File;
import java.io.FileInputStream;
import java.util.LinkedList;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.dataserver.PlayerListener;
import platform.PlatformStub;

/**
 * The stand-in platform from stubs/platform.properties on free ports, and a recorder of the SDK's
 * callbacks (a video frame as its size and the colour of its middle pixel).
 */
final class Platform implements SdkHandle2, LiveSwitchListener, PlayView.InfoListener, PlayerListener
{
	static PlatformStub	stub;

	final LinkedBlockingQueue<Object[]>	events	= new LinkedBlockingQueue<Object[]>();

	static synchronized PlatformStub stub() throws Exception
	{
		if (stub == null)
		{
			Properties config = new Properties();
			try (FileInputStream in = new FileInputStream("stubs/platform.properties"))
			{
				config.load(in);
			}
			config.setProperty("control.port", "0");
			config.setProperty("data.port", "0");
			stub = new PlatformStub(config, new File("stubs"));
			stub.start();
		}
		return stub;
	}

	static LiveClient client(Platform recorder) throws Exception
	{
		LiveClient client = new LiveClient(new String[] {"127.0.0.1"}, stub().controlPort());
		client.setSdkHandle(recorder);
		client.setLiveSwitchListener(recorder);
		return client;
	}

	/** Logs in through LiveClient and returns the loginCallback's arguments. */
	static Object[] login(LiveClient client, Platform recorder, String user, String password) throws Exception
	{
		client.login(user, password, "device-1");
		return recorder.next("login");
	}

	/** Asks the states of the cameras (getSxtStateInfo) and waits until the first is in the camera list. */
	static void cameraStates(String... cameraIds) throws Exception
	{
		AppContext.getInstance().setCameraList(new java.util.ArrayList());
		client(new Platform()).getSxtStateInfo(new java.util.ArrayList(java.util.Arrays.asList(cameraIds)), "demo", "demo123");
		for (int i = 0; i < 100 && AppContext.getInstance().findCamera(cameraIds[0]) == null; i++)
			Thread.sleep(100);
	}

	/** The next callback of that name, waiting at most 20 seconds. */
	Object[] next(String name) throws InterruptedException
	{
		long end = System.currentTimeMillis() + 20000;
		for (Object[] e; (e = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null;)
			if (name.equals(e[0]))
				return e;
		throw new AssertionError("no " + name);
	}

	public void loginCallback(int code, String message, String userId, String userName, LinkedList nodes)
	{
		events.add(new Object[] {"login", code, message, userId, userName, nodes});
	}

	public void nodelistCallback(String message, int state, LinkedList nodes)
	{
		events.add(new Object[] {"nodes", message, state, nodes});
	}

	public void onSetCameraLiveSwitch(int code, String message, String cameraId, String value)
	{
		events.add(new Object[] {"switch", code, message, cameraId, value});
	}

	public void onGetLiveStateList(int code, String message, java.util.ArrayList list)
	{
		events.add(new Object[] {"states", code, message, list});
	}

	public void infoCallback(int code, String message)
	{
		events.add(new Object[] {"info", code, message});
	}

	public void onStatus(int code)
	{
		events.add(new Object[] {"status", code});
	}

	public void onVideoFrame(byte[] data, int length, int width, int height)
	{
		int o = (height / 2 * width + width / 2) * 2;
		int pixel = (data[o] & 0xff) | (data[o + 1] & 0xff) << 8;
		events.add(new Object[] {"video", width, height, (pixel >> 11) << 19 | ((pixel >> 5) & 0x3f) << 10 | (pixel & 0x1f) << 3});
	}

	public void onAudioData(byte[] data, int length, int sampleRate, int bits, int channels)
	{
	}

	/** How many threads of that class are alive. */
	static long threads(String className)
	{
		return Thread.getAllStackTraces().keySet().stream()
				.filter(t -> t.isAlive() && t.getClass().getSimpleName().equals(className)).count();
	}

	/** Whether two RGB colours are alike, channel by channel. */
	static boolean alike(int rgb, int other)
	{
		for (int shift = 0; shift < 24; shift += 8)
			if (Math.abs((rgb >> shift & 0xff) - (other >> shift & 0xff)) > 24)
				return false;
		return true;
	}
}
