/*
 * Routes node tree replies to sdkHandle. The first reply completes login: loginCallback gets 1
 * with the stored user id and name, the credentials and device id go to AppContext, and keep-alive
 * starts. Later replies go to nodelistCallback.
 */
package szy.utility;

import java.util.LinkedList;

final class NodeListCallbackImpl implements NodeListListener 
{
	private LiveClient client;
	
	NodeListCallbackImpl(LiveClient client)
	{
		this.client = client;
	}
	
	public final void onNodeList(int state, String stateMessage, LinkedList nodeList, boolean bFirst) 
	{
		// Without sdkHandle the first reply stores nothing and starts no keep-alive.
		if(client.sdkHandle == null)
		{
			return;
		}
		
		if(bFirst) //第一次刷新节点列表
		{
			client.sdkHandle.loginCallback(1, client.serverMessage, AppContext.getInstance().getUserId(), AppContext.getInstance().getUserName(), nodeList);
			
			AppContext.getInstance().setDeviceId(client.deviceId);
			AppContext.getInstance().setAccount(client.username);
		    AppContext.getInstance().setPassword(client.password);
		    AppContext.getInstance().setVersion("2.1.6");			    
			AppContext.getSession().startKeepAlive();
		}
		else
		{
			client.sdkHandle.nodelistCallback(stateMessage, state, nodeList);
		}
	}
}
