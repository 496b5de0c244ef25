/*
 * Builds the byte packets sent to the data server, assembling each one in a 1024-byte scratch
 * buffer owned by a process-wide singleton. Every packet starts with the reversed TCMD marker and
 * a one-byte command code. Fixed-width zero-padded fields or single parameter bytes follow, and
 * the filled prefix is then copied into an exact-size array. Both builders are synchronized
 * because they share the scratch buffer and write position, and each calls reset first.
 */
package app.dataserver;

public class CommandBuilder
{// Object Attributes
	private int				position	= 0;
	private byte[]			buffer;
	private static CommandBuilder	instance	= null;

	// Object Methods
	public static CommandBuilder getInstance()
	{// Singleton
		// Double-checked creation: the lock is taken only while no instance exists yet.
		if (null == instance)
		{
			synchronized (CommandBuilder.class)
			{
				if (null == instance)
				{
					instance = new CommandBuilder();
				}
			}
		}
		return instance;
	}

	/**
	 * Builds the result one character at a time, from the last to the first.
	 */
	private static String reverse(String s)
	{// reverse a string
		String r = "";
		for (int i = s.length() - 1; i >= 0; i--)
		{
			r += s.charAt(i);
		}
		return r;
	}

	private boolean appendBytes(byte[] bytes, int inLen)
	{// append bytes to the buffer
		// Refuses the whole append if it would run past the 1024-byte buffer, leaving position
		// unchanged.
		if (1024 < position + inLen)
			return false;
		System.arraycopy(bytes, 0, buffer, position, inLen);
		position += inLen;
		return true;
	}

	private boolean appendByte(byte b)
	{// append one byte to the buffer
		// A byte past the end of the buffer is dropped without notice.
		if (position < 1024)
		{
			buffer[position++] = b;
		}
		return false;
	}

	private void reset()
	{// array reset
		buffer = null;
		buffer = new byte[1024];
		position = 0;
	}

	public final synchronized byte[] buildAuthPacket(String sessionID, String password)
	{// Output packet is tagged with the reversed TCMD marker
		// Without a password, the packet is the marker, code 1, a 20-byte field holding 88888 and
		// a 30-byte session field: 4+1+20+30 = 55 bytes. sessionID must encode to at most 30
		// bytes, or the copy throws.
		if (null == password || "".equals(password))
		{
			reset();
			String keyTag = "88888";
			byte[] bytes1 = keyTag.getBytes();
			byte[] bytes2 = sessionID.getBytes();
			byte[] bytes3 = new byte[20];
			byte[] bytes4 = new byte[30];
			System.arraycopy(bytes1, 0, bytes3, 0, bytes1.length);
			System.arraycopy(bytes2, 0, bytes4, 0, bytes2.length);
			keyTag = reverse("TCMD");
			bytes1 = keyTag.getBytes();
			int totalLen = bytes1.length + bytes3.length + bytes4.length + 1;
			appendBytes(bytes1, bytes1.length);
			appendByte((byte) 1);
			appendBytes(bytes3, bytes3.length);
			appendBytes(bytes4, bytes4.length);
			byte[] result = new byte[totalLen];
			System.arraycopy(buffer, 0, result, 0, totalLen);
			return result;
		}
		else
		{
			// With a password, the packet is the marker, code 1, a 20-byte field holding 1, then
			// 30-byte session and password fields: 85 bytes. Each value must fit its field, or the
			// copy throws.
			reset();
			String keyTag = "1";
			byte[] bytes1 = keyTag.getBytes();
			byte[] bytes2 = sessionID.getBytes();
			byte[] bytes3 = password.getBytes();
			byte[] bytes4 = new byte[20];
			byte[] bytes5 = new byte[30];
			byte[] bytes6 = new byte[30];
			System.arraycopy(bytes1, 0, bytes4, 0, bytes1.length);
			System.arraycopy(bytes2, 0, bytes5, 0, bytes2.length);
			System.arraycopy(bytes3, 0, bytes6, 0, bytes3.length);
			keyTag = reverse("TCMD");
			bytes1 = keyTag.getBytes();
			int totalLen = bytes1.length + bytes4.length + bytes5.length + bytes6.length + 1;
			appendBytes(bytes1, bytes1.length);
			appendByte((byte) 1);
			appendBytes(bytes4, bytes4.length);
			appendBytes(bytes5, bytes5.length);
			appendBytes(bytes6, bytes6.length);
			byte[] result = new byte[totalLen];
			System.arraycopy(buffer, 0, result, 0, totalLen);
			return result;
		}
	}

	public final synchronized byte[] buildControlPacket(int interfaceType, int controlType, int paramHeader)
	{// Output packet is tagged with the reversed TCMD marker
		reset();
		byte[] result = reverse("TCMD").getBytes();
		// The packet is the marker, code 5, then the three parameters, each cut to its low byte: 8
		// bytes. For example, arguments 2, 3, 300 end with bytes 2, 3, 44.
		int totalLen = result.length + 1 + 3;
		appendBytes(result, result.length);
		appendByte((byte) 5);
		appendByte((byte) interfaceType);
		appendByte((byte) controlType);
		appendByte((byte) paramHeader);
		result = new byte[totalLen];
		System.arraycopy(buffer, 0, result, 0, totalLen);
		return result;
	}
}
