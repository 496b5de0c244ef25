package app.dataserver;

final class ReconnectThread extends Thread
{// Object Attributes
	private ServerSession	linker;

	ReconnectThread(ServerSession linker)
	{// Object Initialize
		super();
		this.linker = linker;
	}

	@Override
	public final void run()
	{// keep the data connection alive
		linker.heartbeatStopped = false;
		// running is set by the connect call, so a Stop that comes before this thread runs ends it
		int nSecondsWithoutData = 0;
		int nConnExpired = 0;
		while (linker.running)
		{//running
			try
			{
				if (nSecondsWithoutData > 6 && nSecondsWithoutData % 7 == 0)// 重新建立连接
				{
					linker.connection.disconnect(false);
				}
				if (nSecondsWithoutData > 15) 
				{// no data for too long
					if (null != linker.listener)
						linker.listener.onStatus(-3);
					break;
				}
				if (nConnExpired > 2) 
				{// login failed too often
					if (null != linker.listener)
						linker.listener.onStatus(-4);
					break;
				}
				if (!linker.connection.isConnected())
				{
					// auth-failed
					if (!authenticate())
					{
						linker.connection.disconnect(false);
						nConnExpired++;
						continue;
					}
					if (linker.connection.getStatus() <= 0)
					{// control server status
						if (null != linker.listener)
						{
							int status = linker.connection.getStatus();
							if (status == -1)
							{
								linker.listener.onStatus(status);
								break;
							}
							if (status == -2)
							{
								linker.listener.onStatus(status);
								break;
							}
							linker.listener.onStatus(0);
						}
						break;
					}
					// CONNECTED SUCCESS
					nConnExpired = 0;
				}
				if (linker.connection.waitForData(1))
				{
					// data has recved
					if (null == linker.videoThread)
					{ 
						linker.videoThread = new VideoThread(linker.listener,
								linker.videoQueue);
						linker.videoThread.start();
					}
					if (null == linker.audioThread)
					{
						linker.audioThread = new AudioDecodeThread(linker.listener,
								linker.audioQueue);
						linker.audioThread.start();
					}
					Thread.sleep(1000);
					nSecondsWithoutData = 0;
					continue;
				}
			}
			catch (Exception e)
			{ 
				e.printStackTrace();
				continue;
			}
			nSecondsWithoutData++;
		}
		linker.heartbeatStopped = true;
		super.run();
	}

	private boolean authenticate()
	{//authentication
		boolean result = false;
		int count = 0;
		while (linker.running)
		{
			if (count > 2)
			{
				break;
			}
			try
			{
				// remote-check for 3times
				if (linker.running && !linker.connection.isConnected())
				{
					if (!linker.connection.connect(linker.serverIp, linker.serverPort))
					{
						Thread.sleep(200);
						count++;
						continue;
					}
				}
				// send the login packet and wait for the reply
				result = linker.connection.sendAndWait(CommandBuilder.getInstance()
						.buildAuthPacket(linker.sessionId, linker.password), 3);
				if (!result)
				{
					linker.connection.disconnect(false);
					count++;
					continue;
				}
				else
					break;// check succeed
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
		}
		return result;
	}
}
