/*
 * Runs the keep-alive loop for a ControlManager, reading its client, isrunning and keepalivethread
 * fields directly. Each pass, about once a second, first restores a lost connection by
 * reconnecting and re-logging in with the credentials in AppContext. It then sends a heartbeat
 * when the interval has passed, and it drops the connection when no heartbeat reply has come for
 * three intervals, so the next pass reconnects. The loop ends when stopKeepAlive clears isrunning
 * or another thread is installed.
 */
package szy.ctrlserver;

import android.util.Log;

import app.dataserver.VideoPresets;
import szy.utility.AppContext;

final class KeepAliveThread extends Thread {

	private ControlManager keepaliver;

	KeepAliveThread(ControlManager manager){
		this.keepaliver = manager;
	}

	@Override
	public final void run() {
		// isrunning is set by startKeepAlive, so a stop that comes before this thread runs ends it.
		// Starting at 0 means the first pass sends a heartbeat immediately.
		long lastheartbeat = 0;
		while(this.keepaliver.isrunning && this.keepaliver.keepalivethread == this){
			try {
				if(!this.keepaliver.client.isConnected())
				{
					// reconnect and re-authenticate, giving up after five failed attempts
					boolean isReConnectSuccess = false;
					// i advances only on a failed connect or a failed re-login, and a failed
					// re-login also disconnects so the next attempt connects afresh; a successful
					// re-login breaks out.
					for(int i=0; i<5 && this.keepaliver.isrunning && this.keepaliver.keepalivethread == this; )
					{
						if(this.keepaliver.client.isConnected())
						{
							if(!this.keepaliver.client.reauthenticate(AppContext.getInstance().getUserName(), 
									AppContext.getInstance().getPassword(), AppContext.getInstance().getDeviceKey(), 
									VideoPresets.ACITVE_COMPRESSOR, AppContext.getInstance().getVersion(),8))
							{
								i++;
								this.keepaliver.client.disconnect(false);
								continue;
							}
	          				isReConnectSuccess = true;
			    			break;
						}
						else
						if(!this.keepaliver.ensureConnected(2))							
						{
		          			i++;
		          			continue;
		          		}
					}
					if(!isReConnectSuccess)
					{
						Log.i("1234","重连失败");
						// This continue also skips the one-second sleep, so a new round of five
						// attempts starts straight away.
						continue;
					}
				}
				if (System.currentTimeMillis() - lastheartbeat > AppContext.getInstance().getHeartbeatInterval()){
					this.keepaliver.client.sendHeartbeat();
					lastheartbeat = System.currentTimeMillis();
				}
				// The interval is compared with millisecond differences; for example, with an
				// interval of 30000, more than 90 seconds without a 1029 reply forces a
				// disconnect.
				if(System.currentTimeMillis() - this.keepaliver.client.getLastHeartbeat() > AppContext.getInstance().getHeartbeatInterval() * 3 )
				{
					this.keepaliver.client.disconnect(false);
					// Resetting to 0 makes the first pass after reconnecting send a heartbeat
					// immediately.
					lastheartbeat = 0;
					this.keepaliver.client.setLastHeartbeat(System.currentTimeMillis());
				}
				Thread.sleep(1000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		super.run();
	}

}
