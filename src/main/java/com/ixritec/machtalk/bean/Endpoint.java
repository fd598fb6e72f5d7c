/*
 * Holds a server endpoint in one of two forms: a host with an ip and port, or a host with a ready
 * SocketAddress. Both forms carry a secure flag. The fields of the unused form keep their
 * defaults, null or port 0, and only the host can be changed later.
 */
package com.ixritec.machtalk.bean;

import java.net.SocketAddress;

public class Endpoint {
	private String host;

	private String ip;

	private int port;

	private boolean secure;

	private SocketAddress socketAddress;

	public Endpoint(String host, String ip, int port, boolean secure) {
		this.host = host;
		this.ip = ip;
		this.port = port;
		this.secure = secure;
	}

	public Endpoint(String host, SocketAddress address, boolean secure) {
		this.host = host;
		this.socketAddress = address;
		this.secure = secure;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public String getIp() {
		return ip;
	}

	public int getPort() {
		return port;
	}

	public boolean isSecure() {
		return secure;
	}

	public SocketAddress getSocketAddress() {
		return socketAddress;
	}
	
}
