package com.Mina2;

/**
 * Receives what a TcpConnector reads: each whole message as byte[], and the end of the connection.
 */
public interface MessageHandler
{
	public abstract void onMessage(Object msg);

	public abstract void onClosed();
}
