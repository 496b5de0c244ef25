/*
 * Logs in to the Platform stub and checks what the SDK makes of its replies. Child-node lists must
 * reach both the nodes callback and the AppContext cache, camera states must fill the camera list,
 * and live switch values must be set and then read back. A Platform recorder hands out the
 * callbacks it received by kind through next, as arrays whose first element is the kind.
 */
package szy.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.dataserver.ServerSession;

@RunWith(RobolectricTestRunner.class)
public class BrowseTest
{
	@Test
	public void childNodesReachTheCallbackAndTheCache() throws Exception
	{
		Platform recorder = new Platform();
		Platform.login(Platform.client(recorder), recorder, "demo", "demo123");
		AppContext.getSession().getClient().sendNodeCommand("site2", 1);
		// Index 3 is the node list, after the kind, the message and the state.
		LinkedList nodes = (LinkedList) recorder.next("nodes")[3];
		assertEquals(4, nodes.size());
		// The second child is cam4, which is a camera but not alive.
		NodeInfo backDoor = (NodeInfo) nodes.get(1);
		assertEquals("cam4", backDoor.getsNodeId());
		assertEquals(true, backDoor.isbSxtNode());
		assertEquals(false, backDoor.isbAlive());
		assertEquals(true, ((NodeInfo) nodes.get(2)).isbAtTerm());
		// The cache keeps each camera's data server from its serveriplist and serverportlist
		// entries, read back as extraText and extraCount.
		ExtendedNodeInfo cached = AppContext.getInstance().findNode("site2", "cam3");
		assertEquals("127.0.0.1", cached.getExtraText());
		assertEquals(Platform.stub().dataPort(), cached.getExtraCount());
		// connectTo refuses an offline camera and one at term, and finds no unknown one
		assertEquals(-1, new ServerSession().connectTo("site2", "cam4"));
		assertEquals(-2, new ServerSession().connectTo("site2", "cam5"));
		assertEquals(0, new ServerSession().connectTo("site2", "nope"));
	}

	@Test
	public void cameraStatesLandInTheCameraList() throws Exception
	{
		// Fills the camera list from a state request for these ids; the stub gives "nope" no
		// entry.
		Platform.cameraStates("cam1", "cam4", "cam5", "nope");
		CameraItem online = AppContext.getInstance().findCamera("cam1");
		assertEquals(CameraStatus.STATE_ONLINE, online.getStatus());
		assertEquals(Platform.stub().dataPort(), online.getServerPort());
		assertEquals(CameraStatus.STATE_OFFLINE, AppContext.getInstance().findCamera("cam4").getStatus());
		assertEquals(CameraStatus.STATE_AT_TERM, AppContext.getInstance().findCamera("cam5").getStatus());
		assertNull(AppContext.getInstance().findCamera("nope"));
		// connectById plays only an online camera, and tells the others apart from an unknown one
		assertEquals(CameraStatus.STATE_OFFLINE, new ServerSession().connectById("cam4"));
		assertEquals(CameraStatus.STATE_AT_TERM, new ServerSession().connectById("cam5"));
		assertEquals(0, new ServerSession().connectById("nope"));
	}

	@Test
	public void liveSwitchIsSetOrRefused() throws Exception
	{
		Platform recorder = new Platform();
		LiveClient client = Platform.client(recorder);
		Platform.login(client, recorder, "demo", "demo123");
		client.setCameraLiveSwitch("cam3", "1");
		// The recorded switch callback holds the kind, code, message, camera id and value; 10000
		// is success.
		assertEquals(Arrays.asList("switch", 10000, "ok", "cam3", "1"), Arrays.asList(recorder.next("switch")));
		client.setCameraLiveSwitch("nope", "1");
		// A camera the stub does not know is refused with code 10001.
		assertEquals(10001, recorder.next("switch")[1]);
	}

	@Test
	public void liveStatesAreTheValuesSet() throws Exception
	{
		Platform recorder = new Platform();
		LiveClient client = Platform.client(recorder);
		Platform.login(client, recorder, "demo", "demo123");
		client.setCameraLiveSwitch("cam1", "0");
		client.setCameraLiveSwitch("cam2", "1");
		// Waiting for both switch replies ensures both values are set before the states are asked.
		recorder.next("switch");
		recorder.next("switch");
		client.getLiveStateList(new ArrayList(Arrays.asList("cam1", "cam2")));
		Object[] states = recorder.next("states");
		assertEquals(10000, states[1]);
		ArrayList list = (ArrayList) states[3];
		assertEquals("cam1", ((CameraStatus) list.get(0)).getCameraId());
		// The states read back are the values set, 0 for cam1 and 1 for cam2, in the order asked.
		assertEquals(0, ((CameraStatus) list.get(0)).getState());
		assertEquals(1, ((CameraStatus) list.get(1)).getState());
	}
}
