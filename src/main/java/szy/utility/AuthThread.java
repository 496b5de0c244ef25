package szy.utility;

import szy.command.CommandResult;

public final class AuthThread extends Thread 
{
	private LiveClient client;
	
	protected AuthThread(LiveClient client)
	{
		this.client = client;
	}
	
	public final void run() 
	{
		// The listener must be set before the node tree is asked, so that its callbacks reach
		// NodeListCallbackImpl.
		AppContext.getSession().setListener(client.nodeListListener);
		
		// The control server is connected before login. If that fails, nothing is reported.
		if(!AppContext.getSession().ensureConnected(2))
		{
			//第一次刷新节点列表失败
		}
		else 
		{			
			CommandResult loginresult;
			if((loginresult = AppContext.getSession().getClient().loginWithDevice(client.username, client.password, client.deviceId, "2.1.6", 8L)) != null) 
			{				
				// Any positive code counts as success. The SDK is told through the first node list
				// callback, not here.
				if(loginresult.getResultCode() > 0) 
				{
					AppContext.getInstance().setUserId(loginresult.getUserId());
					AppContext.getInstance().setServerPort(loginresult.getPort());
					AppContext.getInstance().setUserName(loginresult.getUserName());
					AppContext.getInstance().setRootNode(loginresult.getRootNodeId(), loginresult.getRootNodeName());
					new NodeTreeThread(client).start();
				}
				else 
				{
					// Only -4 keeps the server's message in serverMessage. The callback itself
					// receives just the code.
					client.serverMessage = "";
					if(loginresult.getResultCode() == -4)
					{
						client.serverMessage = loginresult.getMessage();						
					}
					
					if(client.sdkHandle != null)
						client.sdkHandle.loginCallback(loginresult.getResultCode(), "", "", "", null);
				}
			}
			else //登录平台超时
			{				
				// A null login result is reported as -7.
				if(client.sdkHandle != null)
					client.sdkHandle.loginCallback(-7, "", "", "", null);
			}
		}
		
		super.run();
	}
}
