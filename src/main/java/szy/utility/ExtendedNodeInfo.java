/*
 * A NodeInfo with an extra text, empty by default, and an extra count, zero by default.
 */
package szy.utility;

public final class ExtendedNodeInfo extends NodeInfo 
{
	private String extraText = "";
	private int extraCount = 0;
	
	/**
	 * Builds a plain NodeInfo from the twelve inherited properties read through their getters; the
	 * extra text and count are not carried over.
	 */
	public final NodeInfo copyNodeInfo() 
	{
		NodeInfo nodeinfo = new NodeInfo();
		
		nodeinfo.setbAlarmSatas(isbAlarmSatas());
		nodeinfo.setbAlive(isbAlive());
		nodeinfo.setbAtTerm(isbAtTerm());
		nodeinfo.setbCloudDev(isbCloudDev());
		nodeinfo.setbSxtNode(isbSxtNode());
		nodeinfo.setnClaritylist(getnClaritylist());
		nodeinfo.setnJieDianCount(getnJieDianCount());
		nodeinfo.setnSupportclaritylist(getnSupportclaritylist());
		nodeinfo.setnSxtCount(getnSxtCount());
		nodeinfo.setsNodeId(getsNodeId());
		nodeinfo.setsNodeName(getsNodeName());
		nodeinfo.setsParentId(getsParentId());
		return nodeinfo;
	}
	
	public final String getExtraText()
	{
		return extraText;
	}
	
	public final void setExtraText(String text)
	{
		extraText = text;
	}
	
	public final int getExtraCount()
	{
		return extraCount;
	}
	
	public final void setExtraCount(int count)
	{
		extraCount = count;
	}
}
