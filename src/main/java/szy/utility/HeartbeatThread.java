package szy.utility;

import szy.ctrlserver.ControlClient;

public final class HeartbeatThread extends Thread 
{
	private LiveClient client;
	
	protected HeartbeatThread(LiveClient client)
	{
		this.client = client;
	}
	
	/**
	 * Runs once: it sends a single command carrying the user id and reports -8 through
	 * loginCallback if sending fails.
	 */
	public final void run() 
	{
		ControlClient controlclient = AppContext.getSession().getClient();		
		if(!controlclient.sendCommand(AppContext.getInstance().getUserId(), 5L)) //发送心跳指令
		{			
			if(client.sdkHandle != null)
			{
				client.sdkHandle.loginCallback(-8, "", "", "", null);
			}
		}
		
		super.run();
	}
}
