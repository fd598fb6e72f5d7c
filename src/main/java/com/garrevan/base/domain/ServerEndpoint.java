/*
 * Describes a server in one of two forms: host, user, port and secure flag, or host, SocketAddress
 * and secure flag. Fields the chosen constructor does not set stay null or 0, and only host can be
 * changed afterwards.
 */
package com.garrevan.base.domain;

import java.net.SocketAddress;

public class ServerEndpoint {
    private String host;
    private String user;
    private int port;
    private boolean secure;
    private SocketAddress address;

    public ServerEndpoint(String host, String user, int port, boolean secure) {
        this.host = host;
        this.user = user;
        this.port = port;
        this.secure = secure;
    }

    public ServerEndpoint(String host, SocketAddress address, boolean secure) {
        this.host = host;
        this.address = address;
        this.secure = secure;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getUser() {
        return user;
    }

    public int getPort() {
        return port;
    }

    public boolean isSecure() {
        return secure;
    }

    public SocketAddress getAddress() {
        return address;
    }
}
