package platform;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Stand-in for the camera platform's servers, for running and testing the SDK on this machine. One
 * port answers the XML commands of the query and control servers, another is the data server
 * (camera auth, then the camera's H.264 video and audio files, looped). Every answer is computed
 * from the config file (users, nodes, cameras) and the request. Each message on either port is
 * preceded by its length, a 4-byte big-endian int.
 *
 * Run: java stubs/platform/PlatformStub.java stubs/platform.properties
 */
public final class PlatformStub
{
	private final Properties			config;
	private final File					mediaDir;
	private ServerSocket				control;
	private ServerSocket				data;
	private final Set<Socket>			controlClients	= ConcurrentHashMap.newKeySet();
	private final Map<String, Integer>	viewers			= new ConcurrentHashMap<String, Integer>();

	public PlatformStub(Properties config, File mediaDir)
	{
		this.config = config;
		this.mediaDir = mediaDir;
	}

	public static void main(String[] args) throws Exception
	{
		File file = new File(args.length > 0 ? args[0] : "stubs/platform.properties");
		Properties config = new Properties();
		try (FileInputStream in = new FileInputStream(file))
		{
			config.load(in);
		}
		PlatformStub stub = new PlatformStub(config, file.getAbsoluteFile().getParentFile());
		stub.start();
		System.out.println("control (query and login) on " + stub.host() + ":" + stub.controlPort() + ", data on "
				+ stub.host() + ":" + stub.dataPort());
	}

	/** Binds control.port and data.port (0 takes a free port) and serves until the process ends. */
	public void start() throws IOException
	{
		control = new ServerSocket(Integer.parseInt(config.getProperty("control.port", "0")));
		data = new ServerSocket(Integer.parseInt(config.getProperty("data.port", "0")));
		accept(control, true);
		accept(data, false);
	}

	/** Closes every control connection, as a server that restarts does. */
	public void dropControlConnections() throws IOException
	{
		for (Socket socket : controlClients)
			socket.close();
	}

	public int controlPort()
	{
		return control.getLocalPort();
	}

	public int dataPort()
	{
		return data.getLocalPort();
	}

	private String host()
	{
		return config.getProperty("host", "127.0.0.1");
	}

	private void accept(ServerSocket server, boolean isControl)
	{
		Thread thread = new Thread(() -> {
			while (!server.isClosed())
			{
				try
				{
					Socket socket = server.accept();
					new Thread(() -> serve(socket, isControl)).start();
				}
				catch (IOException e)
				{
					// a failed accept; the next one is tried
				}
			}
		});
		thread.start();
	}

	private void serve(Socket socket, boolean isControl)
	{
		String camera = null;
		try (Socket s = socket)
		{
			DataInputStream in = new DataInputStream(s.getInputStream());
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			if (isControl)
			{
				controlClients.add(s);
				while (true)
				{
					Map<String, String> request = parse(read(in));
					Map<String, String> reply = answer(request);
					if (reply != null)
						write(out, xml(request, reply).getBytes("GB2312"));
				}
			}
			camera = authenticate(read(in), out);
			while (camera != null)
			{
				byte[] packet = read(in);
				if (packet.length >= 8 && "DMCT".equals(new String(packet, 0, 4)) && packet[4] == 5)
					System.out.println("control " + camera + " " + packet[5] + " " + packet[6] + " " + packet[7]);
			}
		}
		catch (Exception e)
		{
			// the connection ended
		}
		finally
		{
			controlClients.remove(socket);
			if (camera != null)
				viewers.merge(camera, -1, Integer::sum);
		}
	}

	private static byte[] read(DataInputStream in) throws IOException
	{
		byte[] message = new byte[in.readInt()];
		in.readFully(message);
		return message;
	}

	private static void write(DataOutputStream out, byte[] message) throws IOException
	{
		synchronized (out)
		{
			out.writeInt(message.length);
			out.write(message);
			out.flush();
		}
	}

	// ---- query and control server ----

	private static Map<String, String> parse(byte[] message) throws Exception
	{
		Element root = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(new String(message, "GB2312")))).getDocumentElement();
		Map<String, String> map = new LinkedHashMap<String, String>();
		NodeList children = root.getChildNodes();
		for (int i = 0; i < children.getLength(); i++)
			if (children.item(i).getNodeType() == Node.ELEMENT_NODE)
				map.put(children.item(i).getNodeName(), children.item(i).getTextContent());
		return map;
	}

	private static String xml(Map<String, String> request, Map<String, String> reply)
	{
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"GB2312\"?><command>");
		x.append("<clienttype>0</clienttype>");
		if (request.containsKey("commandid"))
			x.append("<commandid>").append(request.get("commandid")).append("</commandid>");
		x.append("<commandname>").append(request.get("commandname")).append("</commandname>");
		for (Map.Entry<String, String> e : reply.entrySet())
			x.append('<').append(e.getKey()).append('>').append(escape(e.getValue())).append("</").append(e.getKey()).append('>');
		return x.append("</command>").toString();
	}

	private static String escape(String text)
	{
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private Map<String, String> answer(Map<String, String> request)
	{
		String name = request.get("commandname");
		System.out.println("command " + name);
		Map<String, String> reply = new LinkedHashMap<String, String>();
		switch (name)
		{
			case "1001":
				return "2".equals(request.get("clienttype")) ? query(request.get("userid"), reply)
						: login(request.get("user"), request.get("password"), reply);
			case "1002":
				return children(user(accountOf(request.get("userid")), "root"), reply);
			case "1003":
				return children(request.get("nodeid"), reply);
			case "1029":
				return reply;
			case "1030":
				reply.put("result", checks(request.get("user"), request.get("key")) ? "1" : "-1");
				return reply;
			case "1301":
				return liveSwitch(request.get("cameraid"), request.get("videoliveswitch"), reply);
			case "1302":
				return liveStates(request.get("cameraidlist"), reply);
			case "2003":
				return cameraAuth(request, reply);
			case "2007":
				return cameraStates(request, reply);
			default:
				return null;
		}
	}

	private String user(String account, String key)
	{
		return account == null ? null : config.getProperty("user." + account + "." + key);
	}

	private String accountOf(String userId)
	{
		for (String key : config.stringPropertyNames())
			if (key.startsWith("user.") && key.endsWith(".id") && config.getProperty(key).equals(userId))
				return key.substring(5, key.length() - 3);
		return null;
	}

	private boolean checks(String account, String passwordHash)
	{
		String password = user(account, "password");
		return password != null && hash(password).equals(passwordHash);
	}

	static String hash(String password)
	{
		try
		{
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8")))
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/** The query server: 1 (or the user's query answer 5 or 4, with its message) and the control server. */
	private Map<String, String> query(String account, Map<String, String> reply)
	{
		boolean known = user(account, "password") != null;
		reply.put("result", known ? config.getProperty("user." + account + ".query", "1") : "4");
		reply.put("message", known ? config.getProperty("user." + account + ".message", "") : "unknown user " + account);
		reply.put("serverip", host());
		reply.put("serverport", String.valueOf(controlPort()));
		return reply;
	}

	private Map<String, String> login(String account, String passwordHash, Map<String, String> reply)
	{
		String refusal = user(account, "login");
		if (refusal != null || !checks(account, passwordHash))
		{
			reply.put("result", refusal != null ? refusal : "-1");
			reply.put("message", refusal != null ? config.getProperty("user." + account + ".message", "") : "wrong user or password");
			return reply;
		}
		reply.put("result", "1");
		reply.put("message", "");
		reply.put("userid", user(account, "id"));
		reply.put("username", user(account, "name"));
		reply.put("serverport", String.valueOf(controlPort()));
		reply.put("rootnodeid", user(account, "root"));
		reply.put("rootnodename", config.getProperty("node." + user(account, "root") + ".name", ""));
		return reply;
	}

	/** The groups and cameras whose parent is the node, as parallel lists. */
	private Map<String, String> children(String parent, Map<String, String> reply)
	{
		String[] lists = {"nodeidlist", "nodenamelist", "parentidlist", "alivelist", "attermlist", "sxtnodelist",
				"jiediancountlist", "sxtcountlist", "serveriplist", "serverportlist"};
		for (String list : lists)
			reply.put(list, "");
		for (String id : ids("node.", ".parent", parent))
			append(reply, lists, id, config.getProperty("node." + id + ".name"), parent, "1", "0", "0",
					ids("node.", ".parent", id).size(), ids("camera.", ".parent", id).size(), "", "0");
		for (String id : ids("camera.", ".parent", parent))
			append(reply, lists, id, camera(id, "name"), parent, camera(id, "online"), camera(id, "atterm"), "1", 0, 0,
					host(), String.valueOf(dataPort()));
		return reply;
	}

	/** Adds a row to parallel lists: each entry, followed by '&', to its list. */
	private static void append(Map<String, String> reply, String[] lists, Object... entries)
	{
		for (int i = 0; i < entries.length; i++)
			reply.merge(lists[i], entries[i] + "&", String::concat);
	}

	/** The ids of the config's entries of a kind ("node." or "camera.") whose key has this value. */
	private List<String> ids(String kind, String key, String value)
	{
		List<String> ids = new ArrayList<String>();
		for (String name : config.stringPropertyNames())
			if (name.startsWith(kind) && name.endsWith(key) && config.getProperty(name).equals(value))
				ids.add(name.substring(kind.length(), name.length() - key.length()));
		ids.sort(null);
		return ids;
	}

	private String camera(String id, String key)
	{
		return config.getProperty("camera." + id + "." + key);
	}

	private Map<String, String> liveSwitch(String camera, String value, Map<String, String> reply)
	{
		boolean known = camera(camera, "parent") != null;
		if (known)
			config.setProperty("camera." + camera + ".switch", value);
		reply.put("result", known ? "10000" : "10001");
		reply.put("message", known ? "ok" : "unknown camera " + camera);
		return reply;
	}

	private Map<String, String> liveStates(String cameras, Map<String, String> reply)
	{
		String[] lists = {"cameraidlist", "statelist"};
		reply.put("result", "10000");
		reply.put("message", "ok");
		for (String list : lists)
			reply.put(list, "");
		for (String id : cameras.split("&"))
			if (camera(id, "parent") != null)
				append(reply, lists, id, config.getProperty("camera." + id + ".switch", "0"));
		return reply;
	}

	/** 2003: the data server of a camera, for a user whose password checks. */
	private Map<String, String> cameraAuth(Map<String, String> request, Map<String, String> reply)
	{
		boolean ok = checks(request.get("username"), request.get("password"))
				&& camera(request.get("cameraid"), "parent") != null;
		reply.put("result", ok ? "1" : "-1");
		reply.put("message", ok ? "ok" : "camera or user refused");
		reply.put("serverip", ok ? host() : "");
		reply.put("serverport", ok ? String.valueOf(dataPort()) : "0");
		return reply;
	}

	/** 2007: the states and data servers of the asked cameras that the config knows. */
	private Map<String, String> cameraStates(Map<String, String> request, Map<String, String> reply)
	{
		if (!checks(request.get("username"), request.get("password")))
		{
			reply.put("result", "0");
			reply.put("message", "wrong user or password");
			return reply;
		}
		String[] lists = {"cameraidlist", "serveriplist", "serverportlist", "onlinelist", "attermlist"};
		for (String list : lists)
			reply.put(list, "");
		for (String id : request.get("cameraidlist").split("&"))
			if (camera(id, "parent") != null)
				append(reply, lists, id, host(), dataPort(), camera(id, "online"), camera(id, "atterm"));
		reply.put("result", "1");
		return reply;
	}

	// ---- data server ----

	/**
	 * Answers the auth packet (DMCT, 1, 20 bytes, 30 bytes of camera id, ...): 1 and the camera's
	 * stream, 5 with the limit when the camera has its viewers, 10 for an unknown camera.
	 */
	private String authenticate(byte[] packet, DataOutputStream out) throws IOException
	{
		String camera = new String(packet, 25, 30).trim();
		ByteBuffer reply = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
		reply.put("DMCT".getBytes()).put((byte) 2);
		int limit = Integer.parseInt(config.getProperty("camera." + camera + ".viewers", "" + Integer.MAX_VALUE));
		if (camera(camera, "parent") == null)
			reply.putInt(10);
		else if (viewers.getOrDefault(camera, 0) >= limit)
			reply.putInt(5).putInt(limit);
		else
			reply.putInt(1);
		write(out, Arrays.copyOf(reply.array(), reply.position()));
		if (reply.getInt(5) != 1)
			return null;
		viewers.merge(camera, 1, Integer::sum);
		new Thread(() -> stream(camera, out)).start();
		return camera;
	}

	/** Sends the camera's video at its frame rate and its audio at its own pace, looped. */
	private void stream(String camera, DataOutputStream out)
	{
		try
		{
			List<byte[]> video = camera(camera, "video") == null ? List.of() : accessUnits(load(camera(camera, "video")));
			int fps = Integer.parseInt(config.getProperty("camera." + camera + ".fps", "10"));
			List<byte[]> audio = new ArrayList<byte[]>();
			double audioStep = camera(camera, "audio") == null ? 0 : audioPackets(load(camera(camera, "audio")), camera(camera, "audio"), audio);
			long start = System.currentTimeMillis();
			double videoAt = 0, audioAt = 0;
			for (int v = 0, a = 0;;)
			{
				long now = System.currentTimeMillis() - start;
				if (!video.isEmpty() && videoAt <= now)
				{
					write(out, videoPacket(video.get(v++ % video.size()), (int) videoAt, fps));
					videoAt += 1000.0 / fps;
				}
				else if (!audio.isEmpty() && audioAt <= now)
				{
					byte[] packet = audio.get(a++ % audio.size());
					ByteBuffer.wrap(packet).order(ByteOrder.LITTLE_ENDIAN).putInt(4, (int) audioAt);
					write(out, packet);
					audioAt += audioStep;
				}
				else
					Thread.sleep(5);
			}
		}
		catch (Exception e)
		{
			// the viewer went away
		}
	}

	private byte[] load(String name) throws IOException
	{
		return Files.readAllBytes(new File(mediaDir, name).toPath());
	}

	/** Splits an Annex-B H.264 stream into access units. */
	static List<byte[]> accessUnits(byte[] s)
	{
		List<byte[]> units = new ArrayList<byte[]>();
		int auStart = -1;
		boolean hasSlice = false;
		for (int i = 0; i + 3 < s.length; i++)
		{
			if (s[i] != 0 || s[i + 1] != 0 || s[i + 2] != 1)
				continue;
			int p = i > 0 && s[i - 1] == 0 ? i - 1 : i;
			int type = s[i + 3] & 0x1f;
			boolean slice = type == 1 || type == 5;
			// a new unit starts at a delimiter, or after a slice at a non-slice unit or a first slice
			if (auStart >= 0 && (type == 9 || hasSlice && (!slice || (s[i + 4] & 0x80) != 0)))
			{
				units.add(Arrays.copyOfRange(s, auStart, p));
				auStart = -1;
				hasSlice = false;
			}
			if (auStart < 0)
				auStart = p;
			hasSlice |= slice;
			i += 2;
		}
		if (auStart >= 0)
			units.add(Arrays.copyOfRange(s, auStart, s.length));
		return units;
	}

	/** RYDV, the 24 more bytes of the header, the access unit, 3 bytes, <!ROW>, the frame rate and a byte. */
	private static byte[] videoPacket(byte[] unit, int timeStamp, int fps)
	{
		ByteBuffer b = ByteBuffer.allocate(28 + unit.length + 3 + 6 + 2).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RYDV".getBytes()).putInt(timeStamp);
		b.position(24);
		b.putInt(fps << 11).put(unit).put(new byte[3]).put("<!ROW>".getBytes()).put((byte) fps);
		return b.array();
	}

	/**
	 * Cuts an audio file into packets: .gsm in ZSUA packets of 330 bytes, ADTS .aac and MPEG-1 layer
	 * III .mp3 frame by frame in XEUA packets. Returns the milliseconds that a packet plays.
	 */
	private static double audioPackets(byte[] file, String name, List<byte[]> packets)
	{
		if (name.endsWith(".gsm"))
		{
			for (int p = 0; p + 330 <= file.length; p += 330)
				packets.add(ByteBuffer.allocate(342).order(ByteOrder.LITTLE_ENDIAN).put("ZSUA".getBytes()).putInt(0)
						.putInt(4 << 28 | 1 << 24 | 16 << 16 | 8000).put(file, p, 330).array());
			return 200;
		}
		boolean aac = name.endsWith(".aac");
		int[] aacRates = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};
		int[] mp3Rates = {44100, 48000, 32000};
		int[] mp3Kbps = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
		int rate = 8000;
		// an ID3v2 tag before the first frame is skipped: "ID3", version, flags, its size in 4 x 7 bits
		int p = !aac && file.length > 10 && "ID3".equals(new String(file, 0, 3))
				? 10 + ((file[6] & 0x7f) << 21 | (file[7] & 0x7f) << 14 | (file[8] & 0x7f) << 7 | file[9] & 0x7f) : 0;
		while (p + 6 < file.length)
		{
			int b2 = file[p + 2] & 0xff, b3 = file[p + 3] & 0xff;
			int channels, length;
			if (aac)
			{
				rate = aacRates[(b2 >> 2) & 0xf];
				channels = (b2 & 1) << 2 | b3 >> 6;
				length = (b3 & 3) << 11 | (file[p + 4] & 0xff) << 3 | (file[p + 5] & 0xff) >> 5;
			}
			else
			{
				rate = mp3Rates[(b2 >> 2) & 3];
				channels = b3 >> 6 == 3 ? 1 : 2;
				length = 144000 * mp3Kbps[b2 >> 4] / rate + ((b2 >> 1) & 1);
			}
			if (length <= 0 || p + length > file.length)
				break;
			packets.add(ByteBuffer.allocate(20 + length).order(ByteOrder.LITTLE_ENDIAN).put("XEUA".getBytes()).putInt(0)
					.putInt((aac ? 1 : 3) << 28 | channels << 24 | 16 << 16 | rate).putInt(length).putInt(0)
					.put(file, p, length).array());
			p += length;
		}
		return (aac ? 1024 : 1152) * 1000.0 / rate;
	}
}
