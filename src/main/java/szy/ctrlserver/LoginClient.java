/*
 * Performs a single login on its own TCP session. login sends a 1001 request for a user id, then
 * blocks until onMessage decodes a 1001 reply, stores it and releases loginSignal, or until the
 * timeout in seconds passes. Replies with any other commandname are ignored. ServerSelector
 * creates one of these per server it tries.
 */
package szy.ctrlserver;

import com.Mina2.MessageHandler;
import com.Mina2.TcpConnector;
import com.shenzhouying.dom4jXml.XmlTool;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import szy.command.CommandCodec;
import szy.command.CommandResult;
import app.dataserver.VideoPresets;


public final class LoginClient implements MessageHandler {
	private TcpConnector session = null;
	/**
	 * Created once per client, unlike ControlClient, which replaces its semaphore for every login.
	 */
	private Semaphore loginSignal = new Semaphore(0);
	private CommandResult loginResult;

	public LoginClient(){
    	this.session = new TcpConnector((byte) 0);
    	this.session.setTimeout(60);
    	this.session.setHandler(this);
	}

	public final boolean connect(String domain, int port) {
		return this.session.connect(domain, port);
	}

    private boolean sendLoginRequest(String userId, String version, long timeout) {
    	try {
    		Map headers = new HashMap();
    		headers.put("commandname", "1001");
    		headers.put("oemtype", "1");
    		headers.put("oem", VideoPresets.ACITVE_COMPRESSOR);
    		headers.put("userid", userId);
    		headers.put("version", version);

    		String commandstr = CommandCodec.buildCommand(headers, 2, -1);    		
        	commandstr = commandstr.replace("UTF-8", "GB2312");    	
        	byte[] buffer = commandstr.getBytes("GB2312");
            this.session.write(buffer);
			// The timeout is in seconds; false means no 1001 reply in time, or the encode or write
			// threw.
			return this.loginSignal.tryAcquire(timeout, TimeUnit.SECONDS);
		} catch (Exception e){
			e.printStackTrace();
    	}
    	return false;
    }

	public final void disconnect(boolean flag) {
		this.session.close(true);
	}
    @Override
    public final void onClosed() {
    }
	@Override
	public final void onMessage(Object msg) {
		try {
			String commandstr = new String((byte[])msg,"GB2312");			
			Map reply = XmlTool.xmlDecoder(commandstr);
    		if( !reply.containsKey("commandname"))
    			return;
			if(!"1001".equals(reply.get("commandname")))
					return;
    		// Stored before the release so login reads the reply that woke it.
    		this.loginResult = CommandResult.fromMap(reply);
    		this.loginSignal.release();			
		} catch (Exception e){
			e.printStackTrace();
    	}
	}

	/**
	 * Returns the 1001 reply whatever its content, or null on timeout or a send failure.
	 */
	public final CommandResult login(String userId, String version, long timeout) {
		if(this.sendLoginRequest(userId, version, timeout))
			return this.loginResult;
		return null;
	}
}
