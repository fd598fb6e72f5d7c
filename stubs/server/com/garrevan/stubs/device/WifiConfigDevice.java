package com.garrevan.stubs.device;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for a Wi-Fi device waiting to be configured on the LAN (the host that com.garrevan.util.DeviceBinder
 * talks to). It listens for UDP on 127.0.0.1, takes the Wi-Fi name and password from a
 * {"cmd":"wifiConfig","bindType","code","ssid","password"} datagram, keeps them, and answers the sender with its
 * identity: {"cmd":"wifiConfigAck","did","deviceType","pin","mac"}. Other datagrams are ignored.
 */
public class WifiConfigDevice implements Runnable {

    private final String deviceId;
    private final String deviceType;
    private final String pin;
    private final String mac;
    private final DatagramSocket socket;
    private volatile String ssid;
    private volatile String password;
    private volatile String code;

    /** port 0 takes a free port; see {@link #getPort()}. */
    public WifiConfigDevice(int port, String deviceId, String deviceType, String pin, String mac) throws SocketException {
        this.deviceId = deviceId;
        this.deviceType = deviceType;
        this.pin = pin;
        this.mac = mac;
        this.socket = new DatagramSocket(port, InetAddress.getLoopbackAddress());
    }

    public WifiConfigDevice start() {
        Thread thread = new Thread(this, "WifiConfigDevice");
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[1024];
        while (!socket.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                String text = new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8);
                JsonObject request;
                try {
                    request = JsonParser.parseString(text).getAsJsonObject();
                } catch (RuntimeException e) {
                    continue;
                }
                if (!request.has("cmd") || !"wifiConfig".equals(request.get("cmd").getAsString())
                        || !request.has("ssid")) {
                    continue;
                }
                ssid = request.get("ssid").getAsString();
                password = request.has("password") ? request.get("password").getAsString() : "";
                code = request.has("code") ? request.get("code").getAsString() : null;
                JsonObject answer = new JsonObject();
                answer.addProperty("cmd", "wifiConfigAck");
                answer.addProperty("did", deviceId);
                answer.addProperty("deviceType", deviceType);
                answer.addProperty("pin", pin);
                answer.addProperty("mac", mac);
                byte[] data = answer.toString().getBytes(StandardCharsets.UTF_8);
                socket.send(new DatagramPacket(data, data.length, packet.getSocketAddress()));
            } catch (IOException e) {
                // closed, or a send that failed: go on until closed
            }
        }
    }

    public int getPort() {
        return socket.getLocalPort();
    }

    /** The Wi-Fi name the device was last given, or null. */
    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getCode() {
        return code;
    }

    public void stop() {
        socket.close();
    }

    /** Usage: WifiConfigDevice [port [did [deviceType [pin [mac]]]]]; defaults 7682 and a sample identity. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 7682;
        WifiConfigDevice device = new WifiConfigDevice(port,
                args.length > 1 ? args[1] : "112233445566",
                args.length > 2 ? args[2] : "100",
                args.length > 3 ? args[3] : "123456",
                args.length > 4 ? args[4] : "11:22:33:44:55:66");
        System.out.println("WifiConfigDevice listening on 127.0.0.1:" + device.getPort());
        device.run();
    }
}
