/*
 * Logs LiveClient in against the local platform server that Platform.stub() starts from
 * stubs/platform.properties, and checks what reaches the SDK's loginCallback. Platform.login
 * returns the recorded callback as {"login", code, message, userId, userName, nodes}, so indexes 1
 * to 5 are the callback's arguments. The configured accounts cover several cases: a plain login,
 * refusals, query answers, a missing query server, and a dropped connection that the keep-alive
 * thread must recover from.
 */
package szy.utility;

import static org.junit.Assert.assertEquals;

import java.net.ServerSocket;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest
{
	@Test
	public void loginReportsTheRootsChildren() throws Exception
	{
		Platform recorder = new Platform();
		Object[] login = Platform.login(Platform.client(recorder), recorder, "demo", "demo123");
		assertEquals(1, login[1]);
		assertEquals("u1001", login[3]);
		assertEquals("Demo Viewer", login[4]);
		LinkedList nodes = (LinkedList) login[5];
		assertEquals(2, nodes.size());
		// The server lists group nodes before cameras, and sorts each kind by id, so site1 comes
		// first.
		NodeInfo site = (NodeInfo) nodes.get(0);
		assertEquals("site1", site.getsNodeId());
		assertEquals("North gate", site.getsNodeName());
		// Two is the number of cameras configured with site1 as their parent, which the server
		// sends in sxtcountlist.
		assertEquals(2, site.getnSxtCount());
		assertEquals("Warehouse", ((NodeInfo) nodes.get(1)).getsNodeName());
	}

	@Test
	public void refusedLoginsGiveTheServersCode() throws Exception
	{
		Platform recorder = new Platform();
		LiveClient client = Platform.client(recorder);
		// A -1 for a wrong password must leave serverMessage empty, while the refusal configured
		// for the frozen account must set it to that account's message.
		assertEquals(-1, Platform.login(client, recorder, "demo", "wrong")[1]);
		assertEquals("", client.serverMessage);
		assertEquals(-4, Platform.login(client, recorder, "frozen", "frozen123")[1]);
		assertEquals("This account is frozen", client.serverMessage);
	}

	@Test
	public void queryAnswersFiveAndFour() throws Exception
	{
		Platform recorder = new Platform();
		LiveClient client = Platform.client(recorder);
		Object[] relayed = Platform.login(client, recorder, "relay", "relay123");
		assertEquals(1, relayed[1]);
		assertEquals("Served by the backup server", relayed[2]);
		Object[] closed = Platform.login(client, recorder, "closed", "closed123");
		assertEquals(-6, closed[1]);
		assertEquals("The platform is closed for maintenance", closed[2]);
	}

	@Test
	public void noQueryServerGivesMinusSeven() throws Exception
	{
		// Binding port 0 and closing the socket straight away gives a port that nothing listens
		// on, so the connection to the query server fails.
		int port;
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		Platform recorder = new Platform();
		LiveClient client = new LiveClient(new String[] {"127.0.0.1"}, port);
		client.setSdkHandle(recorder);
		assertEquals(-7, Platform.login(client, recorder, "demo", "demo123")[1]);
	}

	@Test
	public void droppedConnectionLogsInAgainWith1030() throws Exception
	{
		Platform recorder = new Platform();
		assertEquals(1, Platform.login(Platform.client(recorder), recorder, "demo", "demo123")[1]);
		// Closes the server's end of every control connection. The keep-alive thread then has to
		// reconnect and send 1030, which the server answers with 1 only when the key is the MD5
		// hex of the password.
		Platform.stub().dropControlConnections();
		// the keep-alive thread logs this when the 1030 re-login is answered
		boolean loggedInAgain = false;
		for (int i = 0; i < 100 && !loggedInAgain; i++, Thread.sleep(100))
			for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("1234"))
				loggedInAgain |= "重连成功".equals(item.msg);
		assertEquals(true, loggedInAgain);
		assertEquals(true, AppContext.getSession().getClient().isConnected());
		// a stop at once after a start, and a start at once after a stop, leave one keep-alive thread
		AppContext.getSession().stopKeepAlive();
		AppContext.getSession().startKeepAlive();
		AppContext.getSession().stopKeepAlive();
		AppContext.getSession().startKeepAlive();
		// The wait gives a stopped thread time to end, because Platform.threads counts only live
		// threads.
		Thread.sleep(2500);
		assertEquals(1, Platform.threads("KeepAliveThread"));
	}
}
