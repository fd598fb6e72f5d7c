package com.garrevan.stubs.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static com.garrevan.stubs.server.CloudState.str;

/**
 * Stand-in for the cloud (part of {@link CloudStandIn}): the TCP login server and the
 * long-connection server, which also plays the devices.
 * <ul>
 * <li>Login (type 0x09): the user is found by the clear login name in the iv and the frame must
 * open with the stored password hash; the reply (type 0x0B) carries code, connect token, uid, api
 * key and 127.0.0.1 + the long-connection port. A refusal is a 0x0B frame with only the code.</li>
 * <li>Long connection (type 0x0A, iv = token): answered by 0x0B with code 0x22FF, the heartbeat
 * interval and the offline-message flag; heartbeats (AA BB 01) get a bare type-2 frame.</li>
 * <li>JSON (type 0x11): "opt" changes the device values and is answered by "post" (from, mid);
 * "query" is answered by "resp" with the current values; "startCamera" by "connectNotify" with a session
 * on the camera's video server; "upgrade" is acknowledged and the device reports its upgrade's progress to
 * done; other commands are acknowledged.</li>
 * </ul>
 * The app checks a frame's first 4 plain bytes (2 sequence bytes and the first 2 payload bytes)
 * to grow by 1 or 2 per frame. So every frame here has sequence 0: the connect reply's payload
 * starts with 0x22FF and each JSON frame starts with "#", k, "\n" (a comment line the app's JSON
 * parser skips), k = 0..255. After 256 JSON frames the connection is closed and the app logs in
 * again; what could not be sent waits as an offline message.
 */
final class SocketServers {

    private static final int CONNECT_CODE = 0x22FF;

    private final CloudState state;
    /** The cameras' video server; "startCamera" opens a session on it. */
    final com.garrevan.stubs.device.Camera camera;
    private final Map<String, String> connectTokens = new HashMap<>();
    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private ServerSocket loginServer;
    private ServerSocket longServer;

    SocketServers(CloudState state) throws IOException {
        this.state = state;
        this.camera = new com.garrevan.stubs.device.Camera();
    }

    void start(int loginPort, int longPort) throws IOException {
        InetAddress lo = InetAddress.getLoopbackAddress();
        loginServer = new ServerSocket(loginPort, 50, lo);
        longServer = new ServerSocket(longPort, 50, lo);
        accept(loginServer, this::login);
        accept(longServer, this::longConnection);
    }

    int loginPort() {
        return loginServer.getLocalPort();
    }

    int longPort() {
        return longServer.getLocalPort();
    }

    void stop() {
        camera.stop();
        close(loginServer);
        close(longServer);
        for (Session s : sessions) {
            s.close();
        }
    }

    interface Handler {
        void handle(Socket s) throws IOException;
    }

    private void accept(ServerSocket server, Handler handler) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> {
                        try {
                            handler.handle(s);
                        } catch (IOException e) {
                            // the client went away
                        } finally {
                            close(s);
                        }
                    }, "cloud-conn");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "cloud-accept-" + server.getLocalPort());
        t.setDaemon(true);
        t.start();
    }

    // ---- login server

    private void login(Socket s) throws IOException {
        s.setSoTimeout(15000);
        InputStream in = s.getInputStream();
        Wire.Frame f = Wire.read(in);
        if (f.type != 0x09 || f.iv.length < 3) {
            return;
        }
        String name = new String(f.iv, 3, f.iv.length - 3, StandardCharsets.UTF_8);
        byte[] reply;
        synchronized (state) {
            JsonObject user = state.findUser(name);
            String uid = user == null ? null : str(user, "uid");
            String hash = uid == null ? null : state.passwords.get(uid);
            Integer kick = uid == null ? null : state.pendingKicks.remove(uid);
            if (hash == null || !f.open(hash) || f.plain.length < 3) {
                reply = Wire.bare(0x0B, Wire.u16(10002));
            } else if (kick != null) {
                reply = Wire.bare(0x0B, Wire.u16(kick));
            } else {
                String token = CloudState.hex32();
                connectTokens.put(token, uid);
                byte[] p = new byte[104];
                System.arraycopy(token.getBytes(StandardCharsets.US_ASCII), 0, p, 2, 32);
                System.arraycopy(uid.getBytes(StandardCharsets.US_ASCII), 0, p, 34, 32);
                System.arraycopy(state.apiKeys.get(uid).getBytes(StandardCharsets.US_ASCII), 0, p, 66, 32);
                System.arraycopy(InetAddress.getLoopbackAddress().getAddress(), 0, p, 98, 4);
                System.arraycopy(Wire.u16(longPort()), 0, p, 102, 2);
                reply = Wire.build(0x0B, 0, p, Wire.u16(0), hash);
            }
        }
        s.getOutputStream().write(reply);
        s.getOutputStream().flush();
        // the app closes this connection once it has read the reply
        while (in.read() >= 0) {
            // drain
        }
    }

    // ---- long-connection server

    private void longConnection(Socket s) throws IOException {
        InputStream in = s.getInputStream();
        Wire.Frame f = Wire.read(in);
        if (f.type != 0x0A) {
            return;
        }
        String uid;
        String hash;
        boolean offline;
        synchronized (state) {
            uid = connectTokens.remove(new String(f.iv, StandardCharsets.US_ASCII));
            hash = uid == null ? null : state.passwords.get(uid);
            List<JsonObject> msgs = uid == null ? null : state.offline.get(uid);
            offline = msgs != null && !msgs.isEmpty();
        }
        OutputStream out = s.getOutputStream();
        if (hash == null || !f.open(hash)) {
            out.write(Wire.bare(0x0B, Wire.u16(10002)));
            return;
        }
        byte[] p = f.payload();
        int keepAlive = p.length >= 4 ? Wire.u16(p, 2) : 40;
        byte[] r = new byte[]{(byte) (CONNECT_CODE >> 8), (byte) CONNECT_CODE, (byte) (keepAlive >> 8),
                (byte) keepAlive, 0, 0, 0, 0, 0, (byte) (offline ? 1 : 0)};
        Session session = new Session(uid, hash, s, out);
        synchronized (session) {
            // pushes wait for the connect reply, which must be the first frame
            sessions.add(session);
            session.write(Wire.build(0x0B, 0, r, Wire.u16(CONNECT_CODE), hash));
        }
        try {
            while (true) {
                Wire.Frame m = Wire.read(in);
                if (m.type == Wire.HEARTBEAT) {
                    session.write(Wire.bare(0x02, new byte[0]));
                } else if (m.type == 0x11 && m.open(hash)) {
                    String text = new String(m.payload(), StandardCharsets.UTF_8).trim();
                    onCommand(session, JsonParser.parseString(text).getAsJsonObject());
                }
                // types 0x04/0x05 (subscribe / unsubscribe) need no answer
            }
        } finally {
            sessions.remove(session);
        }
    }

    private void onCommand(Session s, JsonObject j) {
        String cmd = str(j, "cmd");
        String to = str(j, "to");
        String sid = str(j, "sid");
        String did = sid != null && !sid.isEmpty() ? sid : to;
        JsonObject reply = new JsonObject();
        JsonObject report = null;
        JsonObject progress = null;
        JsonObject irReport = null;
        boolean opt = "opt".equals(cmd);
        synchronized (state) {
            if ("startCamera".equals(cmd)) {
                // the camera's video session: answered by "connectNotify" with the video server and its token
                String camId = str(j, "did");
                reply.addProperty("mid", str(j, "mid"));
                if (!state.devices.containsKey(camId) || !state.bound(s.uid, camId)) {
                    reply.addProperty("cmd", cmd);
                    reply.addProperty("code", state.devices.containsKey(camId) ? "30002" : "30001");
                } else {
                    reply.addProperty("cmd", "connectNotify");
                    reply.addProperty("code", "0");
                    reply.addProperty("p2pIp", "127.0.0.1");
                    reply.addProperty("p2pPort", camera.port());
                    reply.addProperty("relayIp", "127.0.0.1");
                    reply.addProperty("relayPort", camera.port());
                    reply.addProperty("session", camera.open(camId));
                }
            } else if (opt || "query".equals(cmd)) {
                reply.addProperty("cmd", opt ? "post" : "resp");
                reply.addProperty("from", did);
                reply.addProperty("mid", str(j, "mid"));
                if (!state.devices.containsKey(did)) {
                    reply.addProperty("code", "30001");
                } else if (!state.bound(s.uid, did)) {
                    reply.addProperty("code", "30002");
                } else {
                    JsonObject values = state.values.get(did);
                    JsonObject as = j.has("as") ? j.getAsJsonObject("as") : new JsonObject();
                    if (opt) {
                        for (Map.Entry<String, JsonElement> e : as.entrySet()) {
                            values.add(e.getKey(), e.getValue());
                        }
                        report = new JsonObject();
                        report.addProperty("cmd", "post");
                        report.addProperty("from", did);
                        report.add("as", as.deepCopy());
                        irReport = irHub(did, as, values);
                    }
                    reply.addProperty("code", "0");
                    reply.add("as", opt ? as.deepCopy() : values.deepCopy());
                }
            } else {
                reply.addProperty("cmd", cmd);
                reply.addProperty("from", to);
                reply.addProperty("mid", str(j, "mid"));
                reply.addProperty("code", "0");
                if ("upgrade".equals(cmd) && state.bound(s.uid, did)) {
                    // the device starts the upgrade: it reports its progress
                    progress = new JsonObject();
                    progress.addProperty("cmd", "otaPost");
                    progress.addProperty("from", did);
                    progress.addProperty("type", j.has("type") ? j.get("type").getAsInt() : 0);
                }
            }
        }
        send(s, reply.toString());
        if (progress != null) {
            upgrade(did, progress);
        }
        if (irReport != null) {
            List<String> owners;
            synchronized (state) {
                owners = state.owners(did);
            }
            for (Session o : sessions) {
                if (owners.contains(o.uid)) {
                    send(o, irReport.toString());
                }
            }
        }
        if (report != null) {
            // the other clients of the device's users get the state report
            List<String> owners;
            synchronized (state) {
                owners = state.owners(did);
            }
            for (Session o : sessions) {
                if (o != s && owners.contains(o.uid)) {
                    send(o, report.toString());
                }
            }
        }
    }

    /**
     * An IR hub (product 040) answers what it was told with a report of its own, by the data points of
     * the app's IR panel (the app's Constant.IR_KTB_AID): self-matching started (105 = 1) reports the
     * signature of the remote pointed at it (106; "" when none); a code id set (107) is taken as its own
     * code (101) when the library knows it, with match status 3, else 4; a match code sent (103) is
     * emitted and reported sent (103 = 0). Null when there is nothing to report.
     */
    private JsonObject irHub(String did, JsonObject as, JsonObject values) {
        JsonObject model = state.models.get(str(state.devices.get(did), "modelId"));
        if (model == null || !"040".equals(str(model, "product"))) {
            return null;
        }
        JsonObject out = new JsonObject();
        if ("1".equals(str(as, "105"))) {
            String remote = state.irRemotes.get(did);
            out.addProperty("106", remote == null ? "" : IrCodes.signature(remote));
        }
        if (as.has("107")) {
            boolean known = IrCodes.known(str(as, "107"));
            if (known) {
                out.addProperty("101", str(as, "107"));
            }
            out.addProperty("105", known ? "3" : "4");
        }
        if (as.has("103")) {
            out.addProperty("103", "0");
        }
        if (out.size() == 0) {
            return null;
        }
        for (Map.Entry<String, JsonElement> e : out.entrySet()) {
            if (!"103".equals(e.getKey())) {
                // (103 keeps the code the hub was given)
                values.add(e.getKey(), e.getValue());
            }
        }
        JsonObject r = new JsonObject();
        r.addProperty("cmd", "post");
        r.addProperty("from", did);
        r.add("as", out);
        return r;
    }

    /**
     * A device's upgrade: every 400 ms it reports its progress to its users, downloading (status 2) and
     * installing (6) up to 100 %, then done (7), from when it runs its model's firmware version.
     */
    private void upgrade(String did, JsonObject progress) {
        int[][] steps = {{2, 25}, {2, 50}, {2, 75}, {2, 100}, {6, 50}, {6, 100}, {7, 100}};
        Thread t = new Thread(() -> {
            for (int[] step : steps) {
                try {
                    Thread.sleep(400);
                } catch (InterruptedException e) {
                    return;
                }
                List<String> owners;
                synchronized (state) {
                    JsonObject d = state.devices.get(did);
                    if (step[0] == 7) {
                        d.addProperty("ver", str(state.models.get(str(d, "modelId")), "ver"));
                    }
                    owners = state.owners(did);
                }
                progress.addProperty("status", step[0]);
                progress.addProperty("percent", step[1]);
                owners.forEach(o -> push(o, progress.toString()));
            }
        }, "upgrade " + did);
        t.setDaemon(true);
        t.start();
    }

    /** Sends to every live session of the user; false when none took it. */
    boolean push(String uid, String json) {
        boolean sent = false;
        for (Session s : sessions) {
            if (s.uid.equals(uid)) {
                sent |= send(s, json);
            }
        }
        return sent;
    }

    /** Closes the user's sessions; the app's next login is refused with the kick-out code. */
    void kickout(String uid) {
        for (Session s : sessions) {
            if (s.uid.equals(uid)) {
                s.close();
            }
        }
    }

    private boolean send(Session s, String json) {
        if (!s.sendJson(json)) {
            s.close();
            return false;
        }
        return true;
    }

    private static void close(java.io.Closeable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
    }

    /** One logged-in long connection. */
    private static final class Session {
        final String uid;
        final String key;
        final Socket socket;
        final OutputStream out;
        int jsonFrames;

        Session(String uid, String key, Socket socket, OutputStream out) {
            this.uid = uid;
            this.key = key;
            this.socket = socket;
            this.out = out;
        }

        synchronized boolean sendJson(String json) {
            if (jsonFrames > 0xff) {
                return false;
            }
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            byte[] p = new byte[3 + body.length];
            p[0] = '#';
            p[1] = (byte) jsonFrames++;
            p[2] = '\n';
            System.arraycopy(body, 0, p, 3, body.length);
            return write(Wire.build(0x11, 0, p, new byte[0], key));
        }

        synchronized boolean write(byte[] frame) {
            try {
                out.write(frame);
                out.flush();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        void close() {
            SocketServers.close(socket);
        }
    }
}
