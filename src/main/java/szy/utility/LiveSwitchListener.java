package szy.utility;

import java.util.ArrayList;

/**
 * Results of the live switch (1301) and live state (1302) requests.
 */
public interface LiveSwitchListener
{
	public abstract void onSetCameraLiveSwitch(int code, String message, String cameraId, String switchValue);

	/**
	 * On code 10000 the list holds a CameraStatus for each camera; otherwise it is null.
	 */
	public abstract void onGetLiveStateList(int code, String message, ArrayList list);
}
