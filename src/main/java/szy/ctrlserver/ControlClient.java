/*
 * Keeps one TCP session to a control server and turns requests into XML command strings that are
 * sent as GB2312 bytes, while onMessage decodes each reply and dispatches on its commandname.
 * Callers that need an answer block on a semaphore. Login (1001) and node-tree (1002) replies
 * release loginSignal, and re-login (1030) replies release authSignal. Replies named 1301, 1302,
 * 2003 and 2007 are matched by commandid to a per-request semaphore in waitingSemaphores, with the
 * reply stored in responses. Node-tree and child-node replies are pushed to the listener set by
 * setListener. Heartbeat replies refresh lastHeartbeat, which KeepAliveThread checks to decide
 * when to drop and rebuild the connection.
 */
package szy.ctrlserver;

import android.util.Log;

import com.Mina2.MessageHandler;
import com.Mina2.TcpConnector;
import com.shenzhouying.dom4jXml.XmlTool;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import szy.command.CommandCodec;
import szy.command.CommandResult;
import app.dataserver.CredentialHasher;
import app.dataserver.VideoPresets;
import szy.utility.AppContext;
import szy.utility.ExtendedNodeInfo;
import szy.utility.NodeInfo;
import szy.utility.NodeListListener;

public final class ControlClient implements MessageHandler {

	private TcpConnector session = null;

	/**
	 * Replaced by each sendLogin and sendCommand call, and released by 1001 replies and by 1002
	 * replies when a listener is set; it is null until one of those calls has run, so such a reply
	 * arriving earlier throws inside onMessage and is only printed.
	 */
	private Semaphore loginSignal = null;

	/**
	 * Set by sendCommand and handed to the listener with the next 1002 reply, then cleared, so
	 * only that first reply is flagged true.
	 */
	private boolean isQueryNodeTree = false;
	/**
	 * Time of the last 1029 reply, in milliseconds; it starts at construction so the keep-alive
	 * staleness check does not fire at once.
	 */
	private long lastHeartbeat = 0;
	private CommandResult loginResult = null;

	private NodeListListener listener = null;
	
	
	/**
	 * Keys are commandid strings (the int id plus ""), values the Semaphore a request method is
	 * blocked on; access is guarded by synchronizing on this map.
	 */
	private Map waitingSemaphores = new HashMap();
	
	/**
	 * Replies waiting to be picked up, keyed like waitingSemaphores and guarded by synchronizing
	 * on this map.
	 */
	private Map responses = new HashMap();
	
	/**
	 * One long-lived semaphore for re-login replies, drained before each attempt rather than
	 * replaced.
	 */
	private Semaphore authSignal = new Semaphore(0);

	public ControlClient(){
    	this.session = new TcpConnector((byte) 0);
    	this.session.setTimeout(60);
    	// Replies and close events from the connector arrive in onMessage and onClosed.
    	this.session.setHandler(this);
    	this.lastHeartbeat = System.currentTimeMillis();
	}

	public final boolean connect(String domain, int port) {
		return this.session.connect(domain, port);
	}

	public final void disconnect(boolean flag) {
		this.session.close(flag);
	}

	public final boolean isConnected() {
		return this.session.isConnected();
	}

    /**
     * Sends a 1030 re-login with the hashed password and waits up to 8 seconds; true only if a
     * 1030 reply with a positive result arrives, false on timeout or any exception.
     */
    public final boolean reauthenticate(String username, String password, String deviceKey, String oem, String version, long timeout) {
    	try {
    		Map headers = new HashMap();
    		headers.put("commandname", "1030");
    		headers.put("devkey", deviceKey);
    		headers.put("devtype", "4");
    		headers.put("oem", oem);
    		headers.put("key", CredentialHasher.encode(password));
    		headers.put("user", username);
    		headers.put("version", version);

    		String commandstr = CommandCodec.buildCommand(headers, 1, -1);    		
        	// The codec's XML declares UTF-8; the declaration is switched to GB2312 so it matches
        	// the bytes actually written, and every send in this class does the same.
        	commandstr = commandstr.replace("UTF-8", "GB2312");    	
        	byte[] buffer = commandstr.getBytes("GB2312");
        	// a permit left by an earlier re-login's late reply is not this one's answer
        	this.authSignal.drainPermits();
            this.session.write(buffer);
			return this.authSignal.tryAcquire(8, TimeUnit.SECONDS);
		} catch (Exception e){
			e.printStackTrace();
    	}
    	return false;
    }
    
    /**
     * Sends a node-tree request for userId and waits up to 5 seconds for a 1002 reply; because a
     * 1002 reply releases only when a listener is set, this returns false without one.
     */
    public final boolean sendCommand(String userId, long timeout) {
		this.isQueryNodeTree = true;
    	try {
    		String commandstr = CommandCodec.buildNodeTreeCommand(userId, AppContext.getInstance().nextCommandId());
    		
        	commandstr = commandstr.replace("UTF-8", "GB2312");    	
        	byte[] buffer = commandstr.getBytes("GB2312");
			// A fresh semaphore per call, so permits left from earlier replies are not counted. It
			// is made before the write, so that a fast reply releases it.
			this.loginSignal = new Semaphore(0);
            this.session.write(buffer);
			return this.loginSignal.tryAcquire(5, TimeUnit.SECONDS);
		} catch (Exception e){
			e.printStackTrace();
    	}
    	return false;
    }
    /**
     * type 0 or below sends a node-tree command for that user id. Above 0, a 1003 child-node
     * request is sent for that node id with the current user. Replies reach the listener
     * asynchronously, and nothing waits here.
     */
    public final void sendNodeCommand(String id, int type) {
    	try {
    		String commandstr;
    		if(type <= 0)
    		{
	    		commandstr = CommandCodec.buildNodeTreeCommand(id, AppContext.getInstance().nextCommandId());
	    	}
    		else
    		{
    			int sq = AppContext.getInstance().nextCommandId();
        		Map headers = new HashMap();
        		headers.put("commandname", "1003");
        		headers.put("userid", AppContext.getInstance().getUserId());
        		headers.put("nodeid", id);
        		commandstr = CommandCodec.buildCommand(headers, 1, sq);
    		}
    		
        	commandstr = commandstr.replace("UTF-8", "GB2312");    	
        	byte[] buffer = commandstr.getBytes("GB2312");
            this.session.write(buffer);
		} catch (Exception e){
			e.printStackTrace();
    	}
    }
    /**
     * Sends a 1029 heartbeat without waiting; the reply is handled in onMessage, where it
     * refreshes lastHeartbeat.
     */
    public final void sendHeartbeat() {
		Map headers = new HashMap();
		headers.put("commandname", "1029");

		String commandstr = CommandCodec.buildCommand(headers, 1, -1);    		
    	commandstr = commandstr.replace("UTF-8", "GB2312");    	
    	byte[] buffer;
		try {
			buffer = commandstr.getBytes("GB2312");
	        this.session.write(buffer);
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

    @Override
    public final void onClosed() {
    	this.disconnect(false);
    }
	@Override
	public final void onMessage(Object msg) {
		try {
			// Incoming bytes use the same GB2312 encoding as outgoing commands.
			String commandstrs =  new String((byte[])msg,"GB2312");
			// strip control characters before parsing the XML
			commandstrs = commandstrs.replaceAll("[\\x00-\\x08\\x0b-\\x0c\\x0e-\\x1f]", "");
			// Tab (0x09), line feed (0x0a) and carriage return (0x0d) lie outside the removed
			// ranges, so they survive the stripping above.
			Map reply = XmlTool.xmlDecoder(commandstrs);
			if( !reply.containsKey("commandname")) 
				return;
			String commandname = (String)reply.get("commandname");
			if("1001".equals(commandname)){
	    		// The result is stored before the release, so sendLogin sees it as soon as
	    		// tryAcquire returns true.
	    		this.loginResult = CommandResult.fromMap(reply);
	    		this.loginSignal.release();
	    		return;
			}
			if("1002".equals(commandname)){
	    		if(this.listener == null)
	    			return;
				this.loginSignal.release();
	    		String commandid = (String)reply.get("commandid");
				// Parsed entries are ExtendedNodeInfo; the listener receives NodeInfo copies, with
				// type 0 marking a node-tree reply.
				LinkedList list = CommandCodec.parseNodeTree(reply);
				LinkedList list2 = new LinkedList();
				for(int i=0; i<list.size(); i++){
					list2.add(((ExtendedNodeInfo)list.get(i)).copyNodeInfo());
				}
	    		this.listener.onNodeList(0, commandid, list2, this.isQueryNodeTree);
		   		this.isQueryNodeTree = false;
			}
			else if("1003".equals(commandname)){
	    		if(this.listener == null)
	    			return;
	    		String commandid = (String)reply.get("commandid");
				LinkedList list = CommandCodec.parseNodeTree(reply);
				LinkedList list2 = new LinkedList();
				for(int i=0; i<list.size(); i++){
					NodeInfo info = ((ExtendedNodeInfo)list.get(i)).copyNodeInfo();
					System.out.println("1:"+info+"--2:"+list.get(i));
					list2.add(info);
				}
				// Children are cached under the parent id of the first entry, using the
				// ExtendedNodeInfo list; an empty reply caches nothing but still reaches the
				// listener as an empty list with type 1.
				if(list.size()>0)
				{
					AppContext.getInstance().cacheChildNodes(((ExtendedNodeInfo)list.get(0)).getsParentId(),list);
				}
	    		this.listener.onNodeList(1, commandid, list2, false);
			}
			else if("1029".equals(commandname)){
				this.lastHeartbeat = System.currentTimeMillis();
			}
			else if("1030".equals(commandname)){
				try
				{
					// A missing or non-numeric result throws and is printed, and a result of 0 or
					// below returns early; either way authSignal is not released and
					// reauthenticate times out.
					int result = Integer.parseInt((String)reply.get("result"));
		    		if(result <= 0)
		    			return;
		    		this.authSignal.release();
		    		Log.i("1234","重连成功");
		    		return;
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			else if("1301".equals(commandname)){
				// 1301, 1302, 2003 and 2007 replies are all routed by commandid. The response is
				// stored only while its waiter is registered, and before it is released, so it is
				// present when the waiter reads it and nothing is left once the waiter is gone.
				String commandid = (String)reply.get("commandid");
				synchronized(waitingSemaphores){
					Semaphore sm = (Semaphore)this.waitingSemaphores.get(commandid);
					if(sm!=null){
						synchronized(responses){
							this.responses.put(commandid, reply);
						}
						sm.release();
					}
				}
			}
			else if("1302".equals(commandname)){
				String commandid = (String)reply.get("commandid");

				synchronized(waitingSemaphores){
					Semaphore sm = (Semaphore)this.waitingSemaphores.get(commandid);
					if(sm!=null){
						synchronized(responses){
							this.responses.put(commandid, reply);
						}
						sm.release();
					}
				}
			}
			else if("2003".equals(commandname)){
				String commandid = (String)reply.get("commandid");

				synchronized(waitingSemaphores){
					Semaphore sm = (Semaphore)this.waitingSemaphores.get(commandid);
					if(sm!=null){
						synchronized(responses){
							this.responses.put(commandid, reply);
						}
						sm.release();
					}
				}
			} else if("2007".equals(commandname)){
	    		String commandid = (String)reply.get("commandid");
				synchronized(waitingSemaphores){
					Semaphore sm = (Semaphore)this.waitingSemaphores.get(commandid);
					if(sm!=null){
						synchronized(responses){
							this.responses.put(commandid, reply);
						}
						sm.release();
					}
				}
			}
		} catch (Exception e){
			e.printStackTrace();
    	}
	}
	public final long getLastHeartbeat() {
		return this.lastHeartbeat;
	}
	/**
	 * Used by the keep-alive loop after it forces a disconnect, so the three-interval staleness
	 * window starts again.
	 */
	public final void setLastHeartbeat(long time) {
		this.lastHeartbeat = time;
	}

	/**
	 * Waits up to 8 seconds for a 1001 reply and returns it whatever it contains; it returns null
	 * only on timeout or a send failure.
	 */
	public final CommandResult loginWithDevice(String username, String password, String deviceKey, 
			String version, long timeout) {
		if(this.sendLogin(username, password, deviceKey, version, 8))
			return this.loginResult;
		return null;
	}

    private boolean sendLogin(String username, String password, String deviceKey, String version, long timeout) {
    	try {
    		Map headers = new HashMap();
    		headers.put("commandname", "1001");
    		headers.put("devkey", deviceKey);
    		headers.put("devtype", "4");
    		headers.put("oem", VideoPresets.ACITVE_COMPRESSOR);
    		headers.put("password", CredentialHasher.encode(password));
    		headers.put("user", username);
    		headers.put("version", version);

    		String commandstr = CommandCodec.buildCommand(headers, 1, -1);    		
        	commandstr = commandstr.replace("UTF-8", "GB2312");    	
        	byte[] buffer = commandstr.getBytes("GB2312");
			this.loginSignal = new Semaphore(0);
            this.session.write(buffer);
			return this.loginSignal.tryAcquire(timeout, TimeUnit.SECONDS);
		} catch (Exception e){
			e.printStackTrace();
    	}
    	return false;
    }

	/**
	 * The semaphore is registered under a fresh commandid before the write, so a reply arriving at
	 * once finds it; the call waits up to 10 seconds and returns the reply map, or null on timeout
	 * or error.
	 */
	public final Map requestVideoSwitch(String cameraId, String switchValue, long timeout) {
		int commandid = AppContext.getInstance().nextCommandId();

		Map rst = null;
		try {
			Semaphore sm = new Semaphore(0);
			synchronized(this.waitingSemaphores){
				this.waitingSemaphores.put(commandid+"", sm);
			}			
    		Map headers = new HashMap();
    		headers.put("commandname", "1301");
    		headers.put("cameraid", cameraId);
    		headers.put("videoliveswitch", switchValue);
			String commandstr = CommandCodec.buildCommand(headers, 1, commandid);

	    	commandstr = commandstr.replace("UTF-8", "GB2312");
	    	byte[] buffer = commandstr.getBytes("GB2312");				
	        this.session.write(buffer);

			if(sm.tryAcquire(10, TimeUnit.SECONDS)){
				synchronized(this.responses){
					rst = (Map)this.responses.get(commandid+"");
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}

		// Cleanup runs after the try so it happens on success, timeout and exception alike; a
		// reply arriving after this finds no semaphore and is dropped by onMessage.
		synchronized(this.waitingSemaphores){
			this.waitingSemaphores.remove(commandid+"");
		}
		synchronized(this.responses){
			this.responses.remove(commandid+"");
		}
		return rst;
	}

	/**
	 * Same register, write, wait and unregister sequence as requestVideoSwitch, with the body from
	 * buildListCommand; the reply is accepted under any of the four routed commandnames carrying
	 * this commandid.
	 */
	public final Map requestWithList(ArrayList listAll, long timeout){
		int commandid = AppContext.getInstance().nextCommandId();

		Map rst = null;
		try {
			Semaphore sm = new Semaphore(0);
			synchronized(this.waitingSemaphores){
				this.waitingSemaphores.put(commandid+"", sm);
			}
			String commandstr = CommandCodec.buildListCommand(commandid,listAll);

	    	commandstr = commandstr.replace("UTF-8", "GB2312");
	    	byte[] buffer = commandstr.getBytes("GB2312");				
	        this.session.write(buffer);

			if(sm.tryAcquire(10, TimeUnit.SECONDS)){
				synchronized(this.responses){
					rst = (Map)this.responses.get(commandid+"");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
    	}

		synchronized(this.waitingSemaphores){
			this.waitingSemaphores.remove(commandid+"");
		}
		synchronized(this.responses){
			this.responses.remove(commandid+"");
		}
		return rst;
		
	}
	
	/**
	 * Sends a 2003 camera authentication with a hashed password and waits up to 5 seconds for the
	 * matching reply; it returns null on timeout or error.
	 */
	public final Map requestCameraAuth(String authenticateuser, String authenticatepswd, String cameraid, long timeout){
		int commandid = AppContext.getInstance().nextCommandId();

		Map rst = null;
		try {
			Semaphore sm = new Semaphore(0);
			synchronized(this.waitingSemaphores){
				this.waitingSemaphores.put(commandid+"", sm);
			}			
    		Map headers = new HashMap();
    		headers.put("commandname", "2003");
    		headers.put("username", authenticateuser);
    		headers.put("password", CredentialHasher.encode(authenticatepswd));
    		headers.put("cameraid", cameraid);
    		headers.put("devtype", "5");
			String commandstr =  CommandCodec.buildCommand(headers, 1, commandid);

        	commandstr = commandstr.replace("UTF-8", "GB2312");
        	byte[] buffer = commandstr.getBytes("GB2312");				
            this.session.write(buffer);

			if(sm.tryAcquire(5, TimeUnit.SECONDS)){
				synchronized(this.responses){
					rst = (Map)this.responses.get(commandid+"");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
    	}

		synchronized(this.waitingSemaphores){
			this.waitingSemaphores.remove(commandid+"");
		}
		synchronized(this.responses){
			this.responses.remove(commandid+"");
		}
		return rst;	
	}

	/**
	 * Search request built by buildSearchCommand, routed and cleaned up like the other request
	 * methods, with a 10-second wait.
	 */
	public final Map sendListRequest(ArrayList cameraIds, String userName, String password, long timeout) {
		int commandid = AppContext.getInstance().nextCommandId();

		Map rst = null;
		try {
			Semaphore sm = new Semaphore(0);
			synchronized(this.waitingSemaphores){
				this.waitingSemaphores.put(commandid+"", sm);
			}			
			String commandstr = CommandCodec.buildSearchCommand(cameraIds, commandid, userName, password);

	    	commandstr = commandstr.replace("UTF-8", "GB2312");
	    	byte[] buffer = commandstr.getBytes("GB2312");				
	        this.session.write(buffer);

			if(sm.tryAcquire(10, TimeUnit.SECONDS)){
				synchronized(this.responses){
					rst = (Map)this.responses.get(commandid+"");
				}
			}
		} catch (Exception e){
			e.printStackTrace();
    	}

		synchronized(this.waitingSemaphores){
			this.waitingSemaphores.remove(commandid+"");
		}
		synchronized(this.responses){
			this.responses.remove(commandid+"");
		}
		return rst;
	}

	public final void setListener(NodeListListener listener) {
		this.listener = listener;
	}
}
