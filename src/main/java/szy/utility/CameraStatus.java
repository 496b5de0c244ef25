package szy.utility;

/**
 * A camera id with a state: online, offline or at term in the camera state list, the live switch
 * value in the live state list.
 */
public final class CameraStatus
{
	public static final int	STATE_ONLINE	= 1;
	public static final int	STATE_OFFLINE	= -1;
	public static final int	STATE_AT_TERM	= -2;
	/** The state in which a camera can be played. */
	public static final int	AVAILABLE		= STATE_ONLINE;

	private String			cameraId;
	private int				state;

	public final String getCameraId()
	{
		return cameraId;
	}

	public final void setCameraId(String cameraId)
	{
		this.cameraId = cameraId;
	}

	public final int getState()
	{
		return state;
	}

	public final void setState(int state)
	{
		this.state = state;
	}
}
