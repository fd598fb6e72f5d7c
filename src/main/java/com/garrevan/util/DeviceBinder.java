package com.garrevan.util;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

/**
 * Sends the Wi-Fi name and password to a device waiting on the LAN and hears it answer.
 * <p>
 * Wire format: one UDP datagram of JSON to {@link #address}:{@link #port}, sent again every second
 * until a device answers or {@link #timeout} passes:
 * {"cmd":"wifiConfig","bindType":1|2,"code":scanned device code,"ssid":...,"password":...}
 * (bindType 1 binds a new device, 2 rebinds or resets one). The device answers to the sender with
 * {"cmd":"wifiConfigAck","did":...,"deviceType":...,"pin":...,"mac":...}.
 */
public class DeviceBinder {

    private static final String TAG = DeviceBinder.class.getSimpleName();

    /** Where the settings go: the LAN broadcast address; runs and tests point it at 127.0.0.1. */
    public static String address = "255.255.255.255";
    /** The devices' configuration port, the SDK's JSON LAN port. */
    public static int port = 7682;
    /** How long to keep sending before giving up, in ms; the bind screen waits 60 s. */
    public static int timeout = 60 * 1000;

    private static final int RESEND_INTERVAL = 1000;

    private final Context context;
    private final int bindType;
    private final BindListener listener;

    public DeviceBinder(Context context, int bindType, BindListener listener) {
        this.context = context.getApplicationContext();
        this.bindType = bindType;
        this.listener = listener;
    }

    public void bind(final String code, final String ssid, final String password) {
        new Thread("DeviceBinder") {
            @Override
            public void run() {
                BindResult result = null;
                // Many Wi-Fi drivers drop broadcast traffic unless a multicast lock is held.
                WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                WifiManager.MulticastLock lock = wifi == null ? null : wifi.createMulticastLock(TAG);
                if (lock != null) {
                    lock.acquire();
                }
                try {
                    JSONObject request = new JSONObject();
                    request.put("cmd", "wifiConfig");
                    request.put("bindType", bindType);
                    request.put("code", code);
                    request.put("ssid", ssid);
                    request.put("password", password);
                    result = exchange(request.toString());
                } catch (JSONException | IOException e) {
                    Log.e(TAG, "bind failed: " + e.getMessage());
                } finally {
                    if (lock != null && lock.isHeld()) {
                        lock.release();
                    }
                }
                if (result != null) {
                    listener.onDeviceFound(result);
                } else {
                    listener.onFailed();
                }
            }
        }.start();
    }

    /**
     * Sends a command text to the device as it is.
     */
    public void send(final String command) {
        new Thread("DeviceBinder-send") {
            @Override
            public void run() {
                DatagramSocket socket = null;
                try {
                    socket = new DatagramSocket();
                    socket.setBroadcast(true);
                    byte[] data = command.getBytes(StandardCharsets.UTF_8);
                    socket.send(new DatagramPacket(data, data.length, InetAddress.getByName(address), port));
                } catch (IOException e) {
                    Log.e(TAG, "send failed: " + e.getMessage());
                } finally {
                    if (socket != null) {
                        socket.close();
                    }
                }
            }
        }.start();
    }

    // Sends the request until an answer with a device id comes back, or null when time is up.
    private BindResult exchange(String request) throws IOException {
        DatagramSocket socket = new DatagramSocket();
        try {
            socket.setBroadcast(true);
            socket.setSoTimeout(RESEND_INTERVAL);
            byte[] data = request.getBytes(StandardCharsets.UTF_8);
            DatagramPacket packet = new DatagramPacket(data, data.length, InetAddress.getByName(address), port);
            byte[] buffer = new byte[1024];
            long deadline = System.currentTimeMillis() + timeout;
            while (System.currentTimeMillis() < deadline) {
                socket.send(packet);
                try {
                    while (true) {
                        DatagramPacket answer = new DatagramPacket(buffer, buffer.length);
                        socket.receive(answer);
                        BindResult result = parse(new String(answer.getData(), 0, answer.getLength(),
                                StandardCharsets.UTF_8));
                        if (result != null) {
                            return result;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // no answer yet: send again
                }
            }
            return null;
        } finally {
            socket.close();
        }
    }

    private static BindResult parse(String text) {
        try {
            JSONObject answer = new JSONObject(text);
            String deviceId = answer.optString("did");
            if (!"wifiConfigAck".equals(answer.optString("cmd")) || deviceId.isEmpty()) {
                return null;
            }
            return new BindResult(deviceId, answer.optString("deviceType", null), answer.optString("pin", null),
                    answer.optString("mac", null));
        } catch (JSONException e) {
            Log.w(TAG, "not an answer: " + text);
            return null;
        }
    }
}
