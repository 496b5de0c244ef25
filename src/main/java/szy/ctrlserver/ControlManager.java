package szy.ctrlserver;

import szy.utility.AppContext;
import szy.utility.NodeListListener;

/**
 * Owns one ControlClient and its keep-alive thread. KeepAliveThread's loop reads isrunning, and
 * ends when it is no longer keepalivethread.
 */
public final class ControlManager {

	ControlClient client = null;
	volatile KeepAliveThread keepalivethread = null;

	volatile boolean isrunning = false;
	
	public ControlManager(){
		this.client = new ControlClient();
		this.isrunning = false;
	}

	/**
	 * Makes up to two connect attempts to the configured host. After each failure it closes the
	 * session and pauses 1 second.
	 */
	public final boolean ensureConnected(int timeout) {
		if(this.client.isConnected())
			return true;
		for(int i=0; i<2; i++){
			if (this.client.connect(AppContext.getInstance().getServerHost(), AppContext.getInstance().getServerPort()))
				return true;
			try {
				this.client.disconnect(false);
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		return false;
	}


	public final ControlClient getClient() {
		return this.client;
	}

	public final void setListener(NodeListListener listener) {
		if (this.client!=null){
			this.client.setListener(listener);
		}
	}


	
	public final void startKeepAlive() {
    	if(this.keepalivethread == null){
			this.isrunning = true;
			this.keepalivethread = new KeepAliveThread(this);
			this.keepalivethread.start();
    	}
	}

	public final void stopKeepAlive() {
		// Clearing isrunning and keepalivethread ends the loop, even if a new thread is started at
		// once. The interrupt cuts short its 1-second sleep, so the flag is rechecked at once.
		this.isrunning = false;
    	if(this.keepalivethread != null){
			this.keepalivethread.interrupt();
			this.keepalivethread = null;
    	}
	}
}
