/*
 * Finds a data server through the control servers and, on success, prepares a ServerSession for
 * streaming. It fills in the session's address, queues and connection, then starts its
 * ReconnectThread. A ServerSelector picks the server, and a ControlClient there asks for camera
 * authorisation whose reply supplies serverip and serverport. Every failure along the way reports
 * status -5 to the session's listener.
 */
package app.dataserver;

import java.util.Map;

import szy.command.CommandResult;
import szy.ctrlserver.ControlClient;
import szy.ctrlserver.ServerSelector;

final class ConnectTask implements Runnable
{// Object Attributes
	private ServerSession		linker;
	private final String[]	controlAddrs;
	private final int		controlPort;
	private final String	userName;
	private final String	password;
	private final String	serialId;

	ConnectTask(ServerSession linker, String[] controlAddrs, int controlPort,
			String userName, String password, String serialId)
	{// Object Initialize
		this.linker = linker;
		this.controlAddrs = controlAddrs;
		this.controlPort = controlPort;
		this.userName = userName;
		this.password = password;
		this.serialId = serialId;
	}

	@Override
	public final void run()
	{// look up the data server through the control server
		ServerSelector serverSelector = new ServerSelector(controlAddrs, controlPort);
		CommandResult commandResult = serverSelector.queryAcrossServers(userName, "2.1.6", 6L);
		if (null != commandResult)
		{
			// Result codes 1 and 5 are both accepted as a usable server.
			if (commandResult.getResultCode() == 1
					|| commandResult.getResultCode() == 5)
			{
				ControlClient controlClient = new ControlClient();

				if (controlClient.connect(commandResult.getHost(), commandResult.getPort()))
				{
					Map<String, String> info = controlClient.requestCameraAuth(userName, password,
							serialId, 5L);
					// The control connection is closed as soon as the reply arrives, before its
					// result is checked.
					controlClient.disconnect(true);
					if (null != info && "1".equals(info.get("result")))
					{
						linker.serverIp = info.get("serverip");
						linker.serverPort = Integer.valueOf(info.get("serverport"));
						// The session id is the camera serial passed in, not a value from the
						// reply.
						linker.sessionId = serialId;
						linker.videoQueue = new FrameQueue();
						linker.audioQueue = new FrameQueue();
						linker.connection = new ServerConnection(linker.videoQueue,
								linker.audioQueue);
						linker.heartbeatThread = new ReconnectThread(linker);
						linker.heartbeatThread.start();
					}
					else
					{
						linker.listener.onStatus(-5);
					}
				}
				else
				{
					linker.listener.onStatus(-5);
				}
			}
			else
			{
				linker.listener.onStatus(-5);
			}
		}
		else
		{
			linker.listener.onStatus(-5);
		}
	}
};
