/*
 * Opens one TCP client session through a MINA connector whose codec filter puts a 4-byte
 * big-endian length before each byte[] written. On the way in, the same filter cuts the incoming
 * stream back into whole byte[] messages. Those messages, and the close of the current session,
 * are passed to the MessageHandler given to setHandler. connect blocks until the attempt ends, and
 * write does nothing while no session is connected.
 */
package com.Mina2;

import java.net.InetSocketAddress;

import org.apache.mina.core.buffer.IoBuffer;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.CumulativeProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.ProtocolDecoderOutput;
import org.apache.mina.filter.codec.ProtocolEncoderAdapter;
import org.apache.mina.filter.codec.ProtocolEncoderOutput;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

/**
 * TCP client on Apache MINA. Every message travels behind its length, a 4-byte big-endian int,
 * which is added on write and stripped on read.
 */
public class TcpConnector extends IoHandlerAdapter
{
	/**
	 * Largest accepted body: 4 << 20 = 4,194,304 bytes.
	 */
	private static final int	MAX_MESSAGE	= 4 << 20;

	private NioSocketConnector	connector;
	private IoSession			session		= null;
	private MessageHandler		handler		= null;

	/**
	 * mode: the callers' connection kind; every kind uses the same framing.
	 */
	public TcpConnector(byte mode)
	{
		connector = new NioSocketConnector();
		connector.getFilterChain().addLast("length", new ProtocolCodecFilter(new ProtocolEncoderAdapter()
		{
			public void encode(IoSession s, Object message, ProtocolEncoderOutput out)
			{
				byte[] data = (byte[]) message;
				IoBuffer buffer = IoBuffer.allocate(data.length + 4);
				buffer.putInt(data.length);
				buffer.put(data);
				// flip rewinds the buffer so that the length and body just put are what gets sent.
				buffer.flip();
				out.write(buffer);
			}
		}, new CumulativeProtocolDecoder()
		{
			protected boolean doDecode(IoSession s, IoBuffer in, ProtocolDecoderOutput out)
			{
				// Returning false keeps the bytes and waits for more to arrive. Returning true
				// makes the decoder try again on what is left, so several messages in one read are
				// each delivered.
				if (!in.prefixedDataAvailable(4, MAX_MESSAGE))
					return false;
				byte[] data = new byte[in.getInt()];
				in.get(data);
				out.write(data);
				return true;
			}
		}));
		connector.setHandler(this);
	}

	public final void setTimeout(int seconds)
	{
		// The long multiplier keeps the millisecond value from overflowing int.
		connector.setConnectTimeoutMillis(seconds * 1000L);
	}

	public final void setHandler(MessageHandler handler)
	{
		this.handler = handler;
	}

	public final boolean connect(String host, int port)
	{
		try
		{
			ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
			// getSession throws when the attempt failed, and the catch turns that into false.
			future.awaitUninterruptibly();
			session = future.getSession();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	public final void write(byte[] data)
	{
		if (isConnected())
			session.write(data);
	}

	/**
	 * Closes the connection; with dispose also the connector, which then connects no more.
	 */
	public final void close(boolean dispose)
	{
		// Waits at most 3000 ms for the close to finish.
		if (session != null)
			session.closeNow().awaitUninterruptibly(3000);
		if (dispose)
			connector.dispose(false);
	}

	public final boolean isConnected()
	{
		return session != null && session.isConnected();
	}

	@Override
	public void messageReceived(IoSession s, Object message)
	{
		if (handler != null)
			handler.onMessage(message);
	}

	@Override
	public void sessionClosed(IoSession s)
	{
		// Only the current session is reported, so the close of one that a later connect replaced
		// stays silent.
		if (handler != null && s == session)
			handler.onClosed();
	}
}
