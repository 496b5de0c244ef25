package app.dataserver;

import java.security.MessageDigest;

/**
 * The form in which a password travels: the lower-case hex MD5 of its UTF-8 bytes.
 */
public final class CredentialHasher
{
	public static String encode(String password)
	{
		try
		{
			byte[] digest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02x", b & 0xff));
			return hex.toString();
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
