/*
 * Per-socket state for one NIO channel. It holds the server type, a list of outgoing or pending
 * messages, a byte buffer, send and receive timestamps, a sequence check and a rolling message id.
 * Both timestamps start at construction. Send timeout is measured against the settable timeout.
 * Receive timeout is timeout plus 20000 ms while a reply is awaited, and a fixed 10000 ms
 * otherwise. The STATUS and KIND constants are not used anywhere in this class.
 */
package com.ixritec.machtalk.bean;

import com.ixritec.machtalk.socket.message.SocketMessage;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class Connection {
	
    public final static int STATUS_CONNECTING = 1000;

    public final static int STATUS_CONNECTED = 1001;
    
    public final static int STATUS_LOGGED_IN = 1002;
    
    public final static int STATUS_DISCONNECTED = 1003;
    
    public final static int STATUS_FAILED = 1004;
    
    public final static int STATUS_TIMEOUT = 1005;
    
    public final static int KIND_DEFAULT = 0;
	
	public final static int KIND_DEVICE = 1;
	
	public final static int KIND_GATEWAY = 2;
	
	public final static int KIND_SCENE = 3;
	
	public final static int KIND_SENSOR = 4;
	
	public final static int KIND_USER = 5;
	
	public final static int KIND_GROUP= 6;
	
	public final static String SERVER_TYPE_LOGIN = "loginServer";
	
	public final static String SERVER_TYPE_SERVER = "server";
	
    /**
     * Compared with SERVER_TYPE_SERVER and SERVER_TYPE_LOGIN. The default "0" matches neither, but
     * the constructor always replaces it.
     */
    private String serverType = "0";

    private SocketChannel channel = null;
    
    private List<SocketMessage> messages = null;
    
    private boolean waiting = false;
    
    private boolean authenticated = false;
    
    private long lastSendTime = 0;
    
    private long lastReceiveTime = 0;
    
    private boolean active = true;
    
    private int lastSequence = 0;
    
    private int messageId = 0;
    
    private boolean firstSequence = true;
    
    /**
     * Timeout in milliseconds, 15000 unless setTimeout changes it.
     */
    private int timeout = 15000;
    
    /**
     * Received bytes, stored boxed. getBuffer returns this same list, so callers share and modify
     * it directly.
     */
    private ArrayList<Byte> buffer = null;
    
    private boolean encrypted;

    public Connection(String serverType, SocketChannel channel, boolean encrypted) {
    	this.messages = new ArrayList<SocketMessage>();
    	this.buffer = new ArrayList<Byte>();
        this.channel = channel;
        this.serverType = serverType;
        this.encrypted = encrypted;
        this.lastReceiveTime = System.currentTimeMillis();
        this.lastSendTime = System.currentTimeMillis();
        // The id starts at a random value from 0 to 9999, so the first nextMessageId returns a
        // value from 1 to 10000.
        this.messageId = (int)(Math.random()*10000);
    }

    public SocketChannel getChannel() {
        return this.channel;
    }
    
    public ArrayList<Byte> getBuffer() {
    	return this.buffer;
    }
    
    public void addToBuffer(Byte buf) {
    	this.buffer.add(buf);
    }
    
    public List<SocketMessage> getMessages() {
    	return this.messages;
    }
    
    public void addMessage(SocketMessage msg) {
    	this.messages.add(msg);
    }
    
    public boolean isWaiting() {
    	return this.waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }
    
    public void setLastSendTime(long lastSendTime) {
    	this.lastSendTime = lastSendTime;
    }
    
    public boolean isSendTimedOut() {
    	// With the default timeout this becomes true once more than 15000 ms have passed since the
    	// last setLastSendTime.
    	return System.currentTimeMillis() - this.lastSendTime > timeout;
    }
    
    public void setLastReceiveTime(long lastReceiveTime) {
    	this.lastReceiveTime = lastReceiveTime;
    }
    
    public boolean isReceiveTimedOut() {
    	// While waiting, the default limit is 15000 + 20000 = 35000 ms. When not waiting the limit
    	// is always 10000 ms, whatever the timeout is.
    	if (isWaiting()) {
    		return System.currentTimeMillis() - this.lastReceiveTime > timeout+20000;
    	}
    	else {
    		return System.currentTimeMillis() - this.lastReceiveTime > 10000;
    	}
        
    }
    
    public boolean isServer() {
    	return this.serverType.equals(SERVER_TYPE_SERVER);
    }
    
    public boolean isLoginServer() {
    	return this.serverType.equals(SERVER_TYPE_LOGIN);
    }

    public String getServerType() {
        return serverType;
    }
    
    public boolean isActive() {
    	return this.active;
    }
    
    public void setActive(boolean active) {
    	this.active = active;
    }
    
    public boolean checkSequence(int seq) {
    	// The first call accepts any value and sets it as the baseline. After that only last+1 or
    	// last+2 is accepted. For example, with a last value of 5, both 6 and 7 pass, while 5, 8
    	// or 4 fail and leave lastSequence at 5.
    	boolean legal = true;
    	if (this.firstSequence) {
    		firstSequence = false;
    		lastSequence = seq;
    	}
    	else if (seq == lastSequence + 1 || seq == lastSequence+2) {
    		lastSequence = seq;
    	}
    	else {
    		legal = false;
    	}
    	return legal;
    }
    
    public int nextMessageId() {
    	messageId++;
    	// Wraps above 0xFFFF so that ids fit in 16 bits. After 65535 the next id is 0.
    	if (messageId > 0xFFFF) {
    		messageId = 0;
    	}
    	return messageId;
    }
    
    public void setTimeout(int timeout) {
    	this.timeout = timeout;
    }
    
    public boolean isEncrypted() {
    	return this.encrypted;
    }
    
    public boolean isAuthenticated() {
        return this.authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }
}
