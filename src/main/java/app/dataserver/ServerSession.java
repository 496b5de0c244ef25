/*
 * Holds the state of one streaming session and offers three ways to start it: from a node entry,
 * from a camera entry, or through the control servers via ConnectTask. Each path fills in the
 * server address and session id, creates the two FrameQueues and the ServerConnection that feeds
 * them, and starts a ReconnectThread that reads these package-visible fields. Stop clears running
 * and waits briefly for the heartbeat thread. It then closes the connection and stops the video
 * and audio threads, in that order.
 */
package app.dataserver;

import android.util.Log;

import szy.utility.AppContext;
import szy.utility.CameraItem;
import szy.utility.CameraStatus;
import szy.utility.ExtendedNodeInfo;

public final class ServerSession
{
	String				serverIp	= "";
	int					serverPort	= 0;
	String				sessionId	= "";
	String				password	= "";
	FrameQueue			videoQueue;
	FrameQueue			audioQueue;
	VideoThread			videoThread	= null;
	AudioDecodeThread	audioThread	= null;
	ReconnectThread		heartbeatThread;
	PlayerListener		listener	= null;
	volatile boolean	running		= true;
	/**
	 * Starts true so that Stop does not wait when no heartbeat thread was started.
	 */
	volatile boolean	heartbeatStopped	= true;
	private boolean		paused		= false;
	ServerConnection	connection;

	public final void setListener(PlayerListener listener)
	{
		this.listener = listener;
	}

	/**
	 * Returns -1 when the node is not alive, -2 when isbAtTerm is true, 1 after starting the
	 * session, and 0 when no such node is found.
	 */
	public final int connectTo(String parentId, String nodeId)
	{
		ExtendedNodeInfo extendedNodeInfo;
		if (null != (extendedNodeInfo = AppContext.getInstance().findNode(parentId, nodeId)))
		{
			if (!extendedNodeInfo.isbAlive())
				return -1;
			if (extendedNodeInfo.isbAtTerm())
				return -2;
			serverIp = extendedNodeInfo.getExtraText();
			serverPort = extendedNodeInfo.getExtraCount();
			sessionId = nodeId;
			Log.d("1238","ip="+serverIp+",port="+serverPort+",id="+sessionId);
			videoQueue = new FrameQueue();
			audioQueue = new FrameQueue();
			connection = new ServerConnection(videoQueue, audioQueue);
			// Must be set before the thread starts, since its loop exits as soon as running is
			// false.
			running = true;
			heartbeatThread = new ReconnectThread(this);
			heartbeatThread.start();
			return 1;
		}
		return 0;
	}

	public final int connectById(String id)
	{
		CameraItem cameraItem;
		if (null != (cameraItem = AppContext.getInstance().findCamera(id)))
		{
			// Only an AVAILABLE camera starts a session, but its status is returned either way; 0
			// means no camera has that id.
			if (cameraItem.getStatus() == CameraStatus.AVAILABLE)
			{
				serverIp = cameraItem.getServerIp();
				serverPort = cameraItem.getServerPort();
				sessionId = id;
				videoQueue = new FrameQueue();
				audioQueue = new FrameQueue();
				connection = new ServerConnection(videoQueue, audioQueue);
				running = true;
				heartbeatThread = new ReconnectThread(this);
				heartbeatThread.start();
			}
			return cameraItem.getStatus();
		}
		return 0;
	}

	public final void connectViaControl(String[] controlAddrs, int controlPort,
			String sxtId, String userName, String password)
	{
		Log.d("1236","sxtID="+sxtId);
		// Set before ConnectTask runs, so a Stop issued in the meantime leaves running false and
		// the heartbeat thread ends at once.
		running = true;
		try
		{
			new Thread(new ConnectTask(this, controlAddrs, controlPort,
					userName, password, sxtId)).start();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			listener.onStatus(-5);
		}
	}

	public final void requestKeyFrame()
	{
		if (null != videoThread)
		{
			videoThread.requestKeyFrame();
		}
	}

	public final void Stop()
	{
		running = false;
		int count = 0;
		while (!heartbeatStopped)// 查看心跳线程是否结束
		{
			try
			{
				// Gives the heartbeat thread seven 100 ms waits, then interrupts it and stops
				// waiting.
				if (count > 6)
				{
					heartbeatThread.interrupt();
					break;
				}
				Thread.sleep(100);
				count++;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		try
		{// release heartbeat thread
			if (null != heartbeatThread)
			{
				heartbeatThread.interrupt();
				heartbeatThread = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{// release connection
			if (null != connection)
			{
				// The network link is closed before the decoding threads are stopped.
				connection.disconnect(true);// 断开连接
				connection = null;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{// stop video thread
			if (null != videoThread)
			{
				videoThread.stopDecoding();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		try
		{// stop audio thread
			if (null != audioThread)
			{
				audioThread.stopDecoding();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public final void sendControl(int interfaceType, int controlType, int paramHeader)
	{// send a control command to the server
		try
		{
			// A session that was never started has a null connection; the resulting exception is
			// caught and nothing is sent.
			if (!connection.isConnected())
				return;
			connection.send(CommandBuilder.getInstance().buildControlPacket(interfaceType, controlType, paramHeader));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
};
