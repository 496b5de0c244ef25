package szy.utility;

/**
 * A camera of the state list: its data server and its state (a CameraStatus state).
 */
public final class CameraItem
{
	private String	cameraId;
	private String	serverIp;
	private int		serverPort;
	private int		state;

	public final String getCameraId()
	{
		return cameraId;
	}

	public final void setCameraId(String cameraId)
	{
		this.cameraId = cameraId;
	}

	public final String getServerIp()
	{
		return serverIp;
	}

	public final void setServerIp(String serverIp)
	{
		this.serverIp = serverIp;
	}

	public final int getServerPort()
	{
		return serverPort;
	}

	public final void setServerPort(int serverPort)
	{
		this.serverPort = serverPort;
	}

	public final int getStatus()
	{
		return state;
	}

	public final void setState(int state)
	{
		this.state = state;
	}
}
