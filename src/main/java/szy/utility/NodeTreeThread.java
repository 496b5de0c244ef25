package szy.utility;

import szy.ctrlserver.ControlClient;

public final class NodeTreeThread extends Thread 
{
	private LiveClient client;
	
	protected NodeTreeThread(LiveClient client)
	{
		this.client = client;
	}
	
	/**
	 * Runs once: it asks the user's node tree (1002) and reports -8 through loginCallback if no
	 * answer comes.
	 */
	public final void run() 
	{
		ControlClient controlclient = AppContext.getSession().getClient();		
		if(!controlclient.sendCommand(AppContext.getInstance().getUserId(), 5L))
		{			
			if(client.sdkHandle != null)
			{
				client.sdkHandle.loginCallback(-8, "", "", "", null);
			}
		}
		
		super.run();
	}
}
