/*
 * Plain bean for one node of a node-tree reply. CommandCodec.parseNodeTree fills each field from
 * the node's entry in the matching parallel list. Until a field is set, booleans are false, counts
 * 0 and strings null.
 */
package szy.utility;

/**
 * A node of the platform's tree: a group or, with bSxtNode, a camera.
 */
public class NodeInfo
{
	/**
	 * Set from alarmlist; as with every boolean here, only the entry "1" makes it true.
	 */
	private boolean	bAlarmSatas;
	private boolean	bAlive;
	private boolean	bAtTerm;
	private boolean	bCloudDev;
	private boolean	bSxtNode;
	/**
	 * Set from claritylist; like the other counts, a missing or non-numeric entry gives 0.
	 */
	private int	nClaritylist;
	private int	nJieDianCount;
	private int	nSupportclaritylist;
	private int	nSxtCount;
	/**
	 * Set from nodeidlist, whose length decides how many nodes a reply yields.
	 */
	private String	sNodeId;
	private String	sNodeName;
	/**
	 * Set from parentidlist, and "" when that list is shorter than nodeidlist.
	 */
	private String	sParentId;

	public final boolean isbAlarmSatas()
	{
		return bAlarmSatas;
	}

	public final void setbAlarmSatas(boolean bAlarmSatas)
	{
		this.bAlarmSatas = bAlarmSatas;
	}

	public final boolean isbAlive()
	{
		return bAlive;
	}

	public final void setbAlive(boolean bAlive)
	{
		this.bAlive = bAlive;
	}

	public final boolean isbAtTerm()
	{
		return bAtTerm;
	}

	public final void setbAtTerm(boolean bAtTerm)
	{
		this.bAtTerm = bAtTerm;
	}

	public final boolean isbCloudDev()
	{
		return bCloudDev;
	}

	public final void setbCloudDev(boolean bCloudDev)
	{
		this.bCloudDev = bCloudDev;
	}

	public final boolean isbSxtNode()
	{
		return bSxtNode;
	}

	public final void setbSxtNode(boolean bSxtNode)
	{
		this.bSxtNode = bSxtNode;
	}

	public final int getnClaritylist()
	{
		return nClaritylist;
	}

	public final void setnClaritylist(int nClaritylist)
	{
		this.nClaritylist = nClaritylist;
	}

	public final int getnJieDianCount()
	{
		return nJieDianCount;
	}

	public final void setnJieDianCount(int nJieDianCount)
	{
		this.nJieDianCount = nJieDianCount;
	}

	public final int getnSupportclaritylist()
	{
		return nSupportclaritylist;
	}

	public final void setnSupportclaritylist(int nSupportclaritylist)
	{
		this.nSupportclaritylist = nSupportclaritylist;
	}

	public final int getnSxtCount()
	{
		return nSxtCount;
	}

	public final void setnSxtCount(int nSxtCount)
	{
		this.nSxtCount = nSxtCount;
	}

	public final String getsNodeId()
	{
		return sNodeId;
	}

	public final void setsNodeId(String sNodeId)
	{
		this.sNodeId = sNodeId;
	}

	public final String getsNodeName()
	{
		return sNodeName;
	}

	public final void setsNodeName(String sNodeName)
	{
		this.sNodeName = sNodeName;
	}

	public final String getsParentId()
	{
		return sParentId;
	}

	public final void setsParentId(String sParentId)
	{
		this.sParentId = sParentId;
	}
}
