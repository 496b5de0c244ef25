package szy.utility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import szy.ctrlserver.ControlManager;

/**
 * The SDK's shared state: the control session, the logged-in account, and the nodes and cameras
 * learnt from the platform.
 */
public final class AppContext
{
	private static AppContext		instance	= null;
	private static ControlManager	session		= null;

	private String					serverHost;
	private int						serverPort;
	private String					userId;
	private String					userName;
	private String					rootNodeId;
	private String					rootNodeName;
	private String					deviceKey;
	private String					password;
	private String					version;
	private int						heartbeatInterval	= 30000;
	private int						commandId	= 0;
	private final Map				childNodes	= new HashMap();
	private ArrayList				cameraList	= new ArrayList();

	public static synchronized AppContext getInstance()
	{
		if (null == instance)
			instance = new AppContext();
		return instance;
	}

	/**
	 * The one control session, shared by login, keep-alive and the requests made after login.
	 */
	public static synchronized ControlManager getSession()
	{
		if (null == session)
			session = new ControlManager();
		return session;
	}

	public final String getServerHost()
	{
		return serverHost;
	}

	public final void setServerHost(String serverHost)
	{
		this.serverHost = serverHost;
	}

	public final int getServerPort()
	{
		return serverPort;
	}

	public final void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public final String getUserId()
	{
		return userId;
	}

	public final void setUserId(String userId)
	{
		this.userId = userId;
	}

	public final String getUserName()
	{
		return userName;
	}

	public final void setUserName(String userName)
	{
		this.userName = userName;
	}

	/**
	 * The account that logged in, which a re-login (1030) sends as its user.
	 */
	public final void setAccount(String account)
	{
		this.userName = account;
	}

	public final void setRootNode(String nodeId, String nodeName)
	{
		this.rootNodeId = nodeId;
		this.rootNodeName = nodeName;
	}

	public final String getDeviceKey()
	{
		return deviceKey;
	}

	public final void setDeviceId(String deviceId)
	{
		this.deviceKey = deviceId;
	}

	public final String getPassword()
	{
		return password;
	}

	public final void setPassword(String password)
	{
		this.password = password;
	}

	public final String getVersion()
	{
		return version;
	}

	public final void setVersion(String version)
	{
		this.version = version;
	}

	/**
	 * Milliseconds between two heartbeats (1029) of the control session.
	 */
	public final int getHeartbeatInterval()
	{
		return heartbeatInterval;
	}

	public final synchronized int nextCommandId()
	{
		return ++commandId;
	}

	public final void cacheChildNodes(String parentId, LinkedList nodes)
	{
		synchronized (childNodes)
		{
			childNodes.put(parentId, nodes);
		}
	}

	/**
	 * A child node from the last 1003 reply for its parent, or null.
	 */
	public final ExtendedNodeInfo findNode(String parentId, String nodeId)
	{
		LinkedList nodes;
		synchronized (childNodes)
		{
			nodes = (LinkedList) childNodes.get(parentId);
		}
		if (null != nodes)
		{
			for (int i = 0; i < nodes.size(); i++)
			{
				ExtendedNodeInfo node = (ExtendedNodeInfo) nodes.get(i);
				if (nodeId.equals(node.getsNodeId()))
					return node;
			}
		}
		return null;
	}

	public final synchronized void setCameraList(ArrayList cameraList)
	{
		this.cameraList = cameraList;
	}

	/**
	 * A camera from the last camera state list, or null.
	 */
	public final synchronized CameraItem findCamera(String cameraId)
	{
		for (int i = 0; i < cameraList.size(); i++)
		{
			CameraItem camera = (CameraItem) cameraList.get(i);
			if (cameraId.equals(camera.getCameraId()))
				return camera;
		}
		return null;
	}
}
