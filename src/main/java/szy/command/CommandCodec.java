/*
 * Builds the XML control commands and reads their replies. buildCommand turns a header map into a
 * command element, and list fields are joined and split with '&' after every entry. parseNodeTree
 * and parseLiveStateList turn a reply map, such as one from XmlTool.xmlDecoder, into
 * ExtendedNodeInfo and CameraStatus objects, filling short lists with empty or zero values. The
 * byte helpers search and read the data server's packets.
 */
package szy.command;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import app.dataserver.CredentialHasher;
import szy.utility.CameraStatus;
import szy.utility.ExtendedNodeInfo;

/**
 * Control commands as XML, one element per header, lists as entries each followed by '&'; and the
 * byte helpers of the data server's binary packets, whose numbers are little-endian.
 */
public final class CommandCodec
{
	/**
	 * The parallel lists of a node reply, one per NodeInfo property, then each camera's data server.
	 */
	private static final String[]	NODE_LISTS	= {"nodeidlist", "nodenamelist", "parentidlist", "alivelist",
			"attermlist", "sxtnodelist", "clouddevlist", "alarmlist", "jiediancountlist", "sxtcountlist",
			"claritylist", "supportclaritylist", "serveriplist", "serverportlist"};

	/**
	 * clienttype comes first, then commandid unless it is -1, then commandname, then the other
	 * headers in the map's iteration order. For buildNodeTreeCommand("u1", 7) the root holds
	 * clienttype 1, commandid 7, commandname 1002 and userid u1.
	 */
	public static String buildCommand(Map headers, int clientType, int commandId)
	{
		Document document = DocumentHelper.createDocument();
		Element root = document.addElement("command");
		root.addElement("clienttype").setText(String.valueOf(clientType));
		if (commandId != -1)
			root.addElement("commandid").setText(String.valueOf(commandId));
		root.addElement("commandname").setText(String.valueOf(headers.get("commandname")));
		for (Iterator it = headers.entrySet().iterator(); it.hasNext();)
		{
			Map.Entry entry = (Map.Entry) it.next();
			// commandname was written above, so it is skipped here to appear only once.
			if (!"commandname".equals(entry.getKey()))
				root.addElement((String) entry.getKey()).setText(String.valueOf(entry.getValue()));
		}
		return document.asXML();
	}

	public static String buildNodeTreeCommand(String userId, int commandId)
	{
		Map headers = new HashMap();
		headers.put("commandname", "1002");
		headers.put("userid", userId);
		return buildCommand(headers, 1, commandId);
	}

	public static String buildSearchCommand(ArrayList cameraIds, int commandId, String user, String password)
	{
		Map headers = new HashMap();
		headers.put("commandname", "2007");
		headers.put("cameraidlist", joinList(cameraIds));
		headers.put("username", user);
		// The password travels as its MD5 hex, not as given.
		headers.put("password", CredentialHasher.encode(password));
		return buildCommand(headers, 1, commandId);
	}

	public static String buildListCommand(int commandId, ArrayList cameraIds)
	{
		Map headers = new HashMap();
		headers.put("commandname", "1302");
		headers.put("cameraidlist", joinList(cameraIds));
		return buildCommand(headers, 1, commandId);
	}

	/**
	 * Nodes of a 1002 or 1003 reply; a camera's data server ip and port go to extraText and
	 * extraCount.
	 */
	public static LinkedList parseNodeTree(Map map)
	{
		// lists follows the order of NODE_LISTS, so the indexes below must change with it.
		String[][] lists = new String[NODE_LISTS.length][];
		for (int i = 0; i < NODE_LISTS.length; i++)
			lists[i] = splitList((String) map.get(NODE_LISTS[i]));
		LinkedList nodes = new LinkedList();
		// The node count comes from nodeidlist alone; a shorter list yields "" for missing
		// entries, which becomes false or 0.
		for (int n = 0; n < lists[0].length; n++)
		{
			ExtendedNodeInfo node = new ExtendedNodeInfo();
			node.setsNodeId(lists[0][n]);
			node.setsNodeName(entry(lists[1], n));
			node.setsParentId(entry(lists[2], n));
			// Only the text "1" counts as true.
			node.setbAlive("1".equals(entry(lists[3], n)));
			node.setbAtTerm("1".equals(entry(lists[4], n)));
			node.setbSxtNode("1".equals(entry(lists[5], n)));
			node.setbCloudDev("1".equals(entry(lists[6], n)));
			node.setbAlarmSatas("1".equals(entry(lists[7], n)));
			node.setnJieDianCount(number(entry(lists[8], n)));
			node.setnSxtCount(number(entry(lists[9], n)));
			node.setnClaritylist(number(entry(lists[10], n)));
			node.setnSupportclaritylist(number(entry(lists[11], n)));
			node.setExtraText(entry(lists[12], n));
			node.setExtraCount(number(entry(lists[13], n)));
			nodes.add(node);
		}
		return nodes;
	}

	/**
	 * The cameras of a 1302 reply with their live switch states.
	 */
	public static ArrayList parseLiveStateList(Map map)
	{
		String[] ids = splitList((String) map.get("cameraidlist"));
		String[] states = splitList((String) map.get("statelist"));
		ArrayList list = new ArrayList();
		for (int i = 0; i < ids.length; i++)
		{
			CameraStatus status = new CameraStatus();
			status.setCameraId(ids[i]);
			status.setState(number(entry(states, i)));
			list.add(status);
		}
		return list;
	}

	private static String joinList(ArrayList items)
	{
		StringBuilder builder = new StringBuilder();
		// Every item, the last too, is followed by '&': ["a", "b"] gives "a&b&".
		for (int i = 0; i < items.size(); i++)
			builder.append(items.get(i)).append('&');
		return builder.toString();
	}

	private static String[] splitList(String text)
	{
		// Null text, or text without any '&', is an empty list.
		if (text == null || text.indexOf('&') < 0)
			return new String[0];
		// Text after the last '&' is dropped, and the limit -1 keeps empty entries: "a&&" gives
		// ["a", ""], "a&b" gives ["a"].
		return text.substring(0, text.lastIndexOf('&')).split("&", -1);
	}

	private static String entry(String[] list, int index)
	{
		return index < list.length ? list[index] : "";
	}

	private static int number(String text)
	{
		try
		{
			// Empty or non-numeric text gives 0.
			return Integer.parseInt(text.trim());
		}
		catch (NumberFormatException e)
		{
			return 0;
		}
	}

	/**
	 * A packet tag is written with its letters reversed: tag("TCMD") is the bytes of "DMCT".
	 */
	public static byte[] tag(String name)
	{
		return new StringBuilder(name).reverse().toString().getBytes();
	}

	public static int indexOf(byte[] pattern, byte[] data)
	{
		// Returns the first match from the left, or -1 when there is none or the pattern is longer
		// than the data; an empty pattern matches at 0.
		outer: for (int i = 0; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	public static int indexOf(String pattern, byte[] data)
	{
		return indexOf(pattern.getBytes(), data);
	}

	public static int readInt(byte[] data, int offset)
	{
		// The cast keeps the low 32 bits, so FF FF FF FF reads as -1.
		return (int) readUnsigned(data, offset, 4, true);
	}

	public static long readUnsigned(byte[] data, int offset, int length, boolean littleEndian)
	{
		long value = 0;
		for (int i = 0; i < length; i++)
			value = (value << 8) | (data[offset + (littleEndian ? length - 1 - i : i)] & 0xff);
		return value;
	}
}
