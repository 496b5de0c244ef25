/*
 * Asks the shared session client for the live states of the given cameras, with a timeout of 10.
 * It reports to liveSwitchListener, giving -1 when no reply comes and -2 on an exception.
 */
package szy.utility;

import java.util.ArrayList;
import java.util.Map;

import szy.command.CommandCodec;

/**
 * 查询摄像头直播状态列表请求
 */
final class LiveStateListTask implements Runnable 
{
	private final ArrayList cameraIds;	
	private LiveClient client;
	
	LiveStateListTask(LiveClient client, ArrayList cameraIds) 
	{
		this.client = client;
		this.cameraIds = cameraIds;
	}
	
	public final void run() 
	{
		try 
		{
			Map paramsMap = AppContext.getSession().getClient().requestWithList(cameraIds, 10L);
			
			if(client.liveSwitchListener == null)
			{
				return;
			}
			
			if(paramsMap != null) 
			{
				int code = Integer.valueOf((String)paramsMap.get("result")).intValue();
				
				// Only code 10000 has its state list parsed; any other code passes the server
				// message with a null list.
				if(code == 10000)
				{
					client.liveSwitchListener.onGetLiveStateList(code, (String) paramsMap.get("message"), CommandCodec.parseLiveStateList(paramsMap));
				}
				else 
				{
					client.liveSwitchListener.onGetLiveStateList(code, (String) paramsMap.get("message"), null);
				}
			}
			else 
			{
				client.liveSwitchListener.onGetLiveStateList(-1, "请求超时", null);
			}
		}
		catch(Exception e) 
		{
			if(client.liveSwitchListener != null)
				client.liveSwitchListener.onGetLiveStateList(-2, "请求异常", null);
			e.printStackTrace();
		}
	}
}
