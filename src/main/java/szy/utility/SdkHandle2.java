package szy.utility;

import java.util.LinkedList;

/**
 * The app's callbacks for login and node lists.
 */
public interface SdkHandle2
{
	/**
	 * code 1 with the root node's children on success; else the failure code and null.
	 */
	public abstract void loginCallback(int code, String message, String userId, String userName, LinkedList nodeList);

	public abstract void nodelistCallback(String message, int state, LinkedList nodeList);
}
