/*
 * Sends one camera's switch value through the shared session client with a timeout of 10. It
 * reports to liveSwitchListener the server's code and message, -1 when no reply comes, or -2 on an
 * exception.
 */
package szy.utility;

import java.util.Map;

/**
 * 摄像头开关状态设置请求
 */
final class CameraSwitchTask implements Runnable 
{
	private final String cameraId;
	private final String switchValue;
	private LiveClient client;
	
	CameraSwitchTask(LiveClient client, String cameraId, String videoSwitch) 
	{
		this.client = client;
		this.cameraId = cameraId;
		this.switchValue = videoSwitch;
	}
	
	public final void run() 
	{
		try 
		{
			Map paramsMap = AppContext.getSession().getClient().requestVideoSwitch(cameraId, switchValue, 10L);
			
			if(client.liveSwitchListener == null)
			{
				return;
			}
			
			if(paramsMap != null) 
			{
				// A missing or non-numeric result makes valueOf throw, so the catch reports -2.
				int code = Integer.valueOf((String)paramsMap.get("result")).intValue();
				client.liveSwitchListener.onSetCameraLiveSwitch(code, (String) paramsMap.get("message"), cameraId, switchValue);
			}
			else
			{
				client.liveSwitchListener.onSetCameraLiveSwitch(-1, "请求超时", cameraId, switchValue);
			}
		}
		catch(Exception e) 
		{
			if(client.liveSwitchListener != null)
				client.liveSwitchListener.onSetCameraLiveSwitch(-2, "请求异常", cameraId, switchValue);
			e.printStackTrace();
		}
	}
}
