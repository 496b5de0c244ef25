/*
 * Starts a login attempt: it stops the session keep-alive, drops the shared control link and asks
 * ServerSelector which server serves the user. Codes 1 and 5 store that host and port in
 * AppContext and hand over to AuthThread. Code 4 reports -6 with the server message, and a null
 * result reports -7.
 */
package szy.utility;

import szy.command.CommandResult;
import szy.ctrlserver.ServerSelector;

public final class ConnectThread extends Thread 
{
	private LiveClient client;
	
	protected ConnectThread(LiveClient client)
	{
		this.client = client;
	}
	
	public final void run() 
	{
		CommandResult commandresult;

		AppContext.getSession().stopKeepAlive();
		// The old control connection is closed before AuthThread is started, so that it connects anew.
		AppContext.getSession().getClient().disconnect(false);

		ServerSelector multiserver = new ServerSelector(client.serverAddresses, client.serverPort);

		if((commandresult = multiserver.queryAcrossServers(client.username, "2.1.6", 6L)) != null)
		{
			if (commandresult.getResultCode() == 1) {
				AppContext.getInstance().setServerPort(commandresult.getPort());
				AppContext.getInstance().setServerHost(commandresult.getHost());
				new AuthThread(client).start();
			} 
			else if (commandresult.getResultCode() == 4) {
				if(client.sdkHandle != null)
					client.sdkHandle.loginCallback(-6, commandresult.getMessage(), "", "", null);
			}
			else if (commandresult.getResultCode() == 5) 
			{
				AppContext.getInstance().setServerPort(commandresult.getPort());
				AppContext.getInstance().setServerHost(commandresult.getHost());

				// Code 5 also keeps the server message; NodeListCallbackImpl passes it on with a
				// successful loginCallback, and a failed login in AuthThread replaces it.
				client.serverMessage = commandresult.getMessage();
				new AuthThread(client).start();
			}
		} 
		else 
		{
			if(client.sdkHandle != null)
				client.sdkHandle.loginCallback(-7, client.serverMessage, "", "", null);
		}

		super.run();
	}
}
