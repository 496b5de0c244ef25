/*
 * Tries each host in a fixed list, all on one port, with a fresh LoginClient, and returns the
 * first login reply.
 */
package szy.ctrlserver;

import szy.command.CommandResult;

public final class ServerSelector {

    private String[] servers = null;
    private int port;
	public ServerSelector(String[] servers, int port) {
		super();
		this.servers = servers;
		this.port = port;
	}

    // Tries each server in turn and returns the first successful login result.
    public final CommandResult queryAcrossServers(String userId, String version, long timeout){
        CommandResult result = null;
        LoginClient client = null;
        // An empty server array returns null without trying anything.
        for (int i=0; i<this.servers.length; i++){
        	client = new LoginClient();
            if (client.connect(this.servers[i], port)){
            	result = client.login(userId, version, timeout);
            }
            // Each client is closed whether or not it connected; a non-null result ends the
            // search, and null comes back when every server fails.
            client.disconnect(true);
            if (result != null){
            	break;
            }
        }
        return result;
    }
}
