/*
 * Holds the state of one socket link: its kind, the NIO channel, a growing byte buffer and a list
 * of BaseVerifier messages. It also keeps activity and ping timestamps for timeout checks, and
 * sequence counters for sent and received packets. The CODE_ constants are the numeric keys that
 * BaseDevice uses in its "as" status map. Both timestamps start at construction time and move only
 * through their setters, so the timeout checks measure from the owner's last update.
 */
package com.garrevan.base.domain;

import com.garrevan.base.config.BaseVerifier;

import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;

public class Connection {
    public static final int CODE_DEVICE_TYPE = 1000;
    public static final int CODE_DEVICE_LOCK = 1001;

    public static final int CODE_ONLINE =1002;
    public static final int CODE_LAN_ONLINE =1003;
    public static final int CODE_LAN_PIN =1004;
    public static final int CODE_PIN =1005;

    public static final int MODE_OFF = 0;
    public static final int MODE_ON = 1;
    public static final int MODE_AUTO = 2;
    public static final int MODE_MANUAL = 3;
    public static final int MODE_SCHEDULE = 4;
    public static final int MODE_TIMER = 5;
    public static final int MODE_ECO = 6;

    public final static String KIND_LOGIN_SERVER = "loginServer";
    public final static String KIND_SERVER = "server";
    private String kind = "0";
    private SocketChannel channel = null;
    private List<BaseVerifier> messages = null;
    private boolean connected = false;
    private boolean paused = false;
    private long lastActiveTime = 0;
    private long lastPingTime = 0;
    private boolean enabled = true;
    private int lastSequence = 0;
    private int sequence = 0;
    private boolean firstPacket = true;
    /**
     * Default 15000 ms. It also shifts the ping limit used while connected in isPingTimedOut.
     */
    private int timeoutMillis = 15000;
    private ArrayList<Byte> buffer = null;
    private boolean incoming;

    public Connection(String kind, SocketChannel channel, boolean incoming) {
        messages = new ArrayList<>();
        buffer = new ArrayList<>();
        this.channel = channel;
        this.kind = kind;
        this.incoming = incoming;
        lastPingTime = System.currentTimeMillis();
        lastActiveTime = System.currentTimeMillis();
        // Outgoing numbering starts at a random value from 0 to 9999, and the first nextSequence
        // call returns one more than it.
        sequence = (int) (Math.random() * 10000);
    }

    public SocketChannel getChannel() {
        return channel;
    }

    /**
     * Returns the live list, so the caller sees every byte later added through appendByte.
     */
    public ArrayList<Byte> getBuffer() {
        return buffer;
    }

    public void appendByte(Byte b) {
        buffer.add(b);
    }

    public List<BaseVerifier> getMessages() {
        return messages;
    }

    public void addMessage(BaseVerifier message) {
        messages.add(message);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }


    public void setLastActiveTime(long lastActiveTime) {
        this.lastActiveTime = lastActiveTime;
    }

    public boolean isTimedOut() {
        // With the default, more than 15000 ms since the last setLastActiveTime counts as timed
        // out.
        return System.currentTimeMillis() - lastActiveTime > timeoutMillis;
    }

    public void setLastPingTime(long lastPingTime) {
        this.lastPingTime = lastPingTime;
    }

    public boolean isPingTimedOut() {
        // && binds tighter than ||, so there are two cases. When connected, the limit is
        // timeoutMillis + 20000 (35000 ms by default). When not connected, it is 10000 ms since
        // the last ping time.
        return isConnected() && System.currentTimeMillis() - lastPingTime > timeoutMillis + 20000
                || !isConnected() && System.currentTimeMillis() - lastPingTime > 10000;
    }

    public boolean isServer() {
        // kind must not be null, since equals is called on it.
        return kind.equals(KIND_SERVER);
    }

    public boolean isLoginServer() {
        return kind.equals(KIND_LOGIN_SERVER);
    }

    public String getKind() {
        return kind;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * check if the sequence number is ok
     */
    public boolean checkSequence(int incomingSeq) {
        boolean result = true;
        // The first packet is accepted whatever its value and becomes the baseline for later
        // checks.
        if (firstPacket) {
            firstPacket = false;
            lastSequence = incomingSeq;
        } else {
            // One skipped number is tolerated, e.g. after 7 both 8 and 9 pass, and after 65535
            // both 0 and 1. A repeat, a larger jump or a lower value is rejected and leaves
            // lastSequence unchanged.
            if (incomingSeq == (lastSequence + 1) % 65536 || incomingSeq == (lastSequence + 2) % 65536) {
                lastSequence = incomingSeq;
            } else {
                result = false;
            }
        }
        return result;
    }

    public int nextSequence() {
        // Wraps to 0 after 65535, matching the 16-bit range that checkSequence accepts. From
        // 65535, the next call returns 0.
        sequence ++;
        if (sequence > 65535) sequence = 0;
        return sequence;
    }
    public void setTimeoutMillis(int timeoutMillis) {
        this.timeoutMillis = timeoutMillis;
    }

    public boolean isIncoming() {
        return incoming;
    }

    public boolean isPaused() {
        return paused;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }
}
