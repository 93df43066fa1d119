/*
 * Creates sockets through the platform default SocketFactory and applies the options from
 * configureSocket to each one before returning it. Every overload also stores the new socket in a
 * field, overwriting the previous one.
 */
package com.zaltetro.lib.xmpp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import javax.net.SocketFactory;

/**
 * A SocketFactory that configures the sockets created by the default factory.
 * 
 */
public class XmppSocketFactory extends SocketFactory
{

	private static SocketFactory defaultFactory = SocketFactory.getDefault();
	private Socket socket;

	@Override
	public Socket createSocket(String host, int port) throws IOException 
	{
		this.socket = defaultFactory.createSocket(host, port);
		configureSocket(socket);
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException 
	{
		this.socket = defaultFactory.createSocket(host, port);
		configureSocket(socket);
		return socket;
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException 
	{
		this.socket = defaultFactory.createSocket(host, port, localHost,localPort);
		configureSocket(socket);
		return socket;
	}

	@Override
	public Socket createSocket(InetAddress address, int port,InetAddress localAddress, int localPort) throws IOException {
		this.socket =  defaultFactory.createSocket(address, port,localAddress, localPort);
		configureSocket(socket);
		return socket;
	}

	private static void configureSocket(Socket sock) throws SocketException 
	{
		sock.setKeepAlive(false);
		// 12 * 60 * 1000 = 720000 ms. A blocking read that gets no data for 12 minutes throws
		// SocketTimeoutException. Keep-alive is off and Nagle's algorithm stays on.
		sock.setSoTimeout(12 * 60 * 1000);
		sock.setTcpNoDelay(false);
	}

}
