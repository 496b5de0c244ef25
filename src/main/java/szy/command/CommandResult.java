/*
 * Holds the fields of a 1001 reply map. fromMap fills them once and they are then only read; any
 * field the reply lacks stays null, except port, which becomes 0.
 */
package szy.command;

import java.util.Map;

/**
 * A 1001 reply: the query server's answer (result, message, serverip, serverport) or the control
 * server's login result (result, message, userid, username, serverport, rootnodeid, rootnodename).
 */
public final class CommandResult
{
	private int		resultCode;
	private String	message;
	private String	host;
	private int		port;
	private String	userId;
	private String	userName;
	private String	rootNodeId;
	private String	rootNodeName;

	public static CommandResult fromMap(Map map)
	{
		CommandResult result = new CommandResult();
		// result must be present and numeric, or fromMap throws.
		result.resultCode = Integer.parseInt(((String) map.get("result")).trim());
		result.message = (String) map.get("message");
		result.host = (String) map.get("serverip");
		String port = (String) map.get("serverport");
		// A missing or empty serverport gives 0 rather than an exception.
		result.port = port == null || port.isEmpty() ? 0 : Integer.parseInt(port.trim());
		result.userId = (String) map.get("userid");
		result.userName = (String) map.get("username");
		result.rootNodeId = (String) map.get("rootnodeid");
		result.rootNodeName = (String) map.get("rootnodename");
		return result;
	}

	public final int getResultCode()
	{
		return resultCode;
	}

	public final String getMessage()
	{
		return message;
	}

	public final String getHost()
	{
		return host;
	}

	public final int getPort()
	{
		return port;
	}

	public final String getUserId()
	{
		return userId;
	}

	public final String getUserName()
	{
		return userName;
	}

	public final String getRootNodeId()
	{
		return rootNodeId;
	}

	public final String getRootNodeName()
	{
		return rootNodeName;
	}
}
