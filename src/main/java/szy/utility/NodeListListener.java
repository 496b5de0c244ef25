/*
 * Receives node tree replies; the flag tells the first reply from later ones.
 */
package szy.utility;

import java.util.LinkedList;

/**
 * 节点树响应回调
 */
public interface NodeListListener 
{
	public abstract void onNodeList(int state, String stateMessage, LinkedList nodeList, boolean isFirstQuery);
}
