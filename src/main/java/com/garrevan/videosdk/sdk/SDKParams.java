/*
 * Plain mutable holder for the values handed to SDKUtil.initSDK: address and port, credentials,
 * channel, path, token, url and a connected flag. Each field is read and written only through its
 * getter and setter pair, with no checks, so any value, including null strings or a negative port,
 * is stored exactly as given.
 */
package com.garrevan.videosdk.sdk;

public class SDKParams {

    private String ip;

    private int port;

    private String username;

    private int channel;

    private String password;

    private String path;

    private String token;

    private String url;

    /**
     * Starts false for every new instance; within this class only setConnected changes it.
     */
    private boolean connected = false;

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}
