package com.garrevan.stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import static com.garrevan.stubs.server.CloudState.str;

/**
 * STAND-IN for the cloud the app talks to, which cannot be had here: the IoT cloud (HTTP user and
 * device API, the TCP login server and the TCP long-connection server that relays device commands
 * and pushes), the scene API, the app's own API (startup, versions, device UI packages, catalog,
 * news, family, feedback, error-code file, shop), the weather API and the recipe and store hosts.
 * Plain Java on 127.0.0.1, state in memory ({@link CloudState}); the long-connection server also
 * plays the devices: a command changes the stored values and is answered from them.
 * <p>
 * The app reaches it through its own settings: {@code MachtalkSDK.resetServer(httpAddr(),
 * "127.0.0.1", loginPort())} (or the "httpAddr"/"loginAddr" preferences) for the SDK, and
 * {@link #apiBase()} as ServerEnvironment's base for the app API. Hosts the code names get
 * {@link #weatherHost()}, {@link #menuHost()} and {@link #storeUrl()}.
 * <p>
 * Run alone: {@code java -cp <test classpath> com.garrevan.stubs.server.CloudStandIn [httpPort
 * loginPort longPort [assetsDir [phone password [did,model,name ...]]]]} (0 = a free port; the
 * account and its devices are created at start); it prints its ports and the SMS codes it "sends".
 */
public final class CloudStandIn {

    private final CloudState state = new CloudState();
    private final SocketServers sockets;
    private final HttpApi http;

    private CloudStandIn(File assets) throws IOException {
        sockets = new SocketServers(state);
        http = new HttpApi(state, sockets, assets);
    }

    /** Starts on the given ports (0 = free port), serving UI packages from src/main/assets. */
    public static CloudStandIn start(int httpPort, int loginPort, int longPort) throws IOException {
        return start(httpPort, loginPort, longPort, new File("src/main/assets"));
    }

    public static CloudStandIn start(int httpPort, int loginPort, int longPort, File assets) throws IOException {
        CloudStandIn c = new CloudStandIn(assets);
        c.sockets.start(loginPort, longPort);
        c.http.start(httpPort);
        return c;
    }

    public void stop() {
        http.stop();
        sockets.stop();
    }

    public int httpPort() {
        return http.port();
    }

    public int loginPort() {
        return sockets.loginPort();
    }

    public int longPort() {
        return sockets.longPort();
    }

    /** The SDK's httpAddr: http://127.0.0.1:port, no trailing '/'. */
    public String httpAddr() {
        return "http://127.0.0.1:" + httpPort();
    }

    /** The app API's base (ServerEnvironment): httpAddr() + "/api". */
    public String apiBase() {
        return httpAddr() + "/api";
    }

    public String weatherHost() {
        return httpAddr() + "/weather";
    }

    public String menuHost() {
        return httpAddr() + "/menus";
    }

    public String storeUrl() {
        return httpAddr() + "/store/index.php/openapi/rpc/service";
    }

    // ---- test API

    /** The last verification code "sent" to the phone or email, null if none. */
    public String lastSmsCode(String account) {
        synchronized (state) {
            return state.smsCodes.get(account);
        }
    }

    /** Registers an account directly; the password is the clear one. Returns the uid. */
    public String addUser(String loginName, String password) {
        synchronized (state) {
            return str(state.addUser(loginName, Wire.md5(password), loginName.contains("@")), "uid");
        }
    }

    /** The uid of an account, null if unknown. */
    public String uid(String loginName) {
        synchronized (state) {
            return str(state.findUser(loginName), "uid");
        }
    }

    /** Whether the clear password is the account's current one. */
    public boolean passwordIs(String loginName, String password) {
        synchronized (state) {
            return Wire.md5(password).equals(state.passwords.get(uid(loginName)));
        }
    }

    /** The account's nickname as the cloud holds it. */
    public String nickname(String loginName) {
        synchronized (state) {
            return str(state.findUser(loginName), "nickname");
        }
    }

    /** A device as the cloud knows it once it has come online: model (e.g. "socket"), name, pin. */
    public void addDevice(String did, String modelId, String name, String pin) {
        synchronized (state) {
            state.addDevice(did, modelId, name, pin);
        }
    }

    /** Marks the device online or offline, as the cloud reports it in the device list. */
    public void setOnline(String did, boolean online) {
        synchronized (state) {
            state.devices.get(did).addProperty("online", online ? 1 : 0);
        }
    }

    /** The 32-character key printed on the device with its id (in its QR code). */
    public String deviceKey(String did) {
        synchronized (state) {
            return str(state.devices.get(did), "key");
        }
    }

    /** A share code of the device, as its owner's share screen gets it. */
    public String shareCode(String did) {
        synchronized (state) {
            String code = CloudState.hex32();
            state.shareCodes.put(code, did);
            return code;
        }
    }

    /** A remote of the IR library's code is pointed at the IR hub: the hub hears it while self-matching. */
    public void pointRemote(String did, String codeId) {
        synchronized (state) {
            state.irRemotes.put(did, codeId);
        }
    }

    /** The brands and models users reported as missing from the IR library, as "brand model". */
    public java.util.List<String> brandReports() {
        synchronized (state) {
            java.util.List<String> out = new ArrayList<>();
            state.brandReports.forEach(r -> out.add(str(r, "brand") + " " + str(r, "model")));
            return out;
        }
    }

    /** The first account invites the second into its family, under a relation name. */
    public void inviteFamily(String loginName, String memberLoginName, String relationName) {
        synchronized (state) {
            JsonObject r = new JsonObject();
            int id = state.nextId();
            r.addProperty("id", id);
            r.addProperty("uid", uid(loginName));
            r.addProperty("fuid", uid(memberLoginName));
            r.addProperty("relationName", relationName);
            r.addProperty("status", 0);
            r.add("shares", new JsonObject());
            state.family.put(id, r);
        }
    }

    /**
     * The account's family as it sees it: "relationName:nickname:status" for each member, status 0 (invited),
     * 1 (invited the account) or 2 (accepted).
     */
    public java.util.List<String> family(String loginName) {
        synchronized (state) {
            String me = uid(loginName);
            java.util.List<String> out = new ArrayList<>();
            for (JsonObject r : state.family.values()) {
                boolean inviter = me.equals(str(r, "uid"));
                if (inviter || me.equals(str(r, "fuid"))) {
                    JsonObject other = state.users.get(str(r, inviter ? "fuid" : "uid"));
                    out.add(str(r, inviter ? "relationName" : "fRelationName") + ":" + str(other, "nickname") + ":"
                            + ("2".equals(str(r, "status")) ? "2" : inviter ? "0" : "1"));
                }
            }
            return out;
        }
    }

    /** Binds the device to the account, as the bind call does. */
    public void bind(String loginName, String did) {
        synchronized (state) {
            state.bind(uid(loginName), did);
        }
    }

    /** Whether the device is bound to the account. */
    public boolean bound(String loginName, String did) {
        synchronized (state) {
            return state.bound(uid(loginName), did);
        }
    }

    /** The accounts bound to the device, host first. */
    public java.util.List<String> members(String did) {
        synchronized (state) {
            java.util.List<String> out = new ArrayList<>();
            state.owners(did).forEach(u -> out.add(str(state.users.get(u), "username")));
            return out;
        }
    }

    /** The device a share code the cloud gave out stands for, null if none. */
    public String sharedDevice(String code) {
        synchronized (state) {
            return state.shareCodes.get(code);
        }
    }

    /** The device's name as the cloud holds it. */
    public String deviceName(String did) {
        synchronized (state) {
            return str(state.devices.get(did), "name");
        }
    }

    /** A device group of the account; returns its id. */
    public int addGroup(String loginName, String name, String... dids) {
        synchronized (state) {
            JsonObject g = new JsonObject();
            int id = state.nextId();
            g.addProperty("id", id);
            g.addProperty("name", name);
            g.addProperty("icon", "");
            g.addProperty("pid", -1);
            com.google.gson.JsonArray a = new com.google.gson.JsonArray();
            for (String d : dids) {
                a.add(d);
            }
            g.add("dids", a);
            g.addProperty("uid", uid(loginName));
            state.groups.put(id, g);
            return id;
        }
    }

    /** The account's groups as "name:did,did" in the order they were made. */
    public java.util.List<String> groups(String loginName) {
        synchronized (state) {
            java.util.List<String> out = new ArrayList<>();
            for (com.google.gson.JsonElement g : state.groupsOf(uid(loginName))) {
                java.util.List<String> dids = new ArrayList<>();
                g.getAsJsonObject().getAsJsonArray("dids").forEach(d -> dids.add(d.getAsString()));
                out.add(str(g.getAsJsonObject(), "name") + ":" + String.join(",", dids));
            }
            return out;
        }
    }

    /** Publishes a new app version (name and version code) with a release note. */
    public void releaseApp(String version, int versionCode, String note) {
        synchronized (state) {
            state.appVersion.addProperty("version", version);
            state.appVersion.addProperty("versionCode", versionCode);
            state.appVersion.addProperty("note", note);
        }
    }

    /** Publishes a newer firmware version of the model (models start at 1): its devices are offered the upgrade. */
    public void releaseFirmware(String modelId, String version) {
        synchronized (state) {
            state.models.get(modelId).addProperty("ver", version);
        }
    }

    /**
     * A place for the weather API (found by the nearest location) and the scenes' province and city lists: a
     * city of the province (made when new) at latitude/longitude, with its weather (sunny, cloudy, overcast,
     * rain, snow or fog), temperature (°C) and PM2.5. Returns the city's id.
     */
    public int addPlace(String province, String city, double latitude, double longitude, String weather,
                        int temperature, int pm25) {
        synchronized (state) {
            return state.addPlace(province, city, latitude, longitude, weather, temperature, pm25);
        }
    }

    /** A device's current value of one attribute (dvid), null if unset. */
    public String value(String did, String dvid) {
        synchronized (state) {
            JsonObject v = state.values.get(did);
            return v == null ? null : str(v, dvid);
        }
    }

    /** The names of the account's own scenes (type 0; not the recommended ones it was offered). */
    public java.util.List<String> sceneNames(String loginName) {
        synchronized (state) {
            java.util.List<String> out = new ArrayList<>();
            state.scenesOf(uid(loginName)).forEach(s -> {
                if ("0".equals(str(s.getAsJsonObject(), "type"))) {
                    out.add(str(s.getAsJsonObject(), "name"));
                }
            });
            return out;
        }
    }

    /** The camera video frames (H.264 access units) the video server sent first, in order. */
    public java.util.List<byte[]> cameraFrames() {
        return sockets.camera.sentFrames();
    }

    /** The feedback the app sent: "app" or "device" ones, each as its JSON. */
    public java.util.List<String> feedback(String kind) {
        synchronized (state) {
            java.util.List<String> out = new ArrayList<>();
            ("app".equals(kind) ? state.appFeedback : state.deviceFeedback).forEach(f -> out.add(f.toString()));
            return out;
        }
    }

    /** A scene of the account as the create call stores it (JSON: name, conditionType, sceneFroms, sceneTos); returns its id. */
    public int addScene(String loginName, String json, int status) {
        synchronized (state) {
            int id = state.nextId();
            JsonObject s = JsonParser.parseString(json).getAsJsonObject();
            s.addProperty("id", id);
            s.addProperty("rid", String.valueOf(id));
            s.addProperty("uid", uid(loginName));
            s.addProperty("type", 0);
            s.addProperty("enable", 1);
            s.addProperty("status", status);
            state.nameDevices(s);
            state.scenes.put(id, s);
            return id;
        }
    }

    /** The account's scene of that name as the stand-in holds it, null if none. */
    public JsonObject scene(String loginName, String name) {
        synchronized (state) {
            for (com.google.gson.JsonElement e : state.scenesOf(uid(loginName))) {
                if (name.equals(str(e.getAsJsonObject(), "name"))) {
                    return e.getAsJsonObject();
                }
            }
            return null;
        }
    }

    /** A record of a scene run of the account, as applying a scene leaves it. */
    public void addSceneRecord(String loginName, String sceneName, long time) {
        synchronized (state) {
            JsonObject r = new JsonObject();
            r.addProperty("uid", uid(loginName));
            r.addProperty("sceneName", sceneName);
            r.addProperty("createTime", new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new java.util.Date(time)));
            r.addProperty("status", 0);
            r.add("details", new com.google.gson.JsonArray());
            state.sceneRecords.add(r);
        }
    }

    /** A recipe (cmd.json) served under the recipe host. */
    public void addMenu(String id, String cmdJson) {
        synchronized (state) {
            state.menus.put(id, cmdJson);
        }
    }

    /**
     * Pushes a message (its "cmd" alarm, fault, notify, message, or a device report) to the
     * account's logged-in clients; kept as an offline message when none is connected. Returns
     * whether a client got it.
     */
    public boolean push(String loginName, String json) {
        JsonObject msg = JsonParser.parseString(json).getAsJsonObject();
        String uid;
        synchronized (state) {
            uid = uid(loginName);
            if ("message".equals(str(msg, "cmd")) && msg.has("id")) {
                state.business.put(str(msg, "id"), msg);
            }
        }
        boolean sent = sockets.push(uid, msg.toString());
        if (!sent) {
            synchronized (state) {
                state.offline.computeIfAbsent(uid, k -> new ArrayList<>()).add(msg);
            }
        }
        return sent;
    }

    /**
     * Kicks the account out as another client of the given type (1 Android, 2 iOS, 3 Windows,
     * 4 web, 5 WeChat) logging in: its connection is closed and the app's next login is refused
     * with that kick-out code (9990 + type).
     */
    public void kickout(String loginName, int clientType) {
        String uid;
        synchronized (state) {
            uid = uid(loginName);
            state.pendingKicks.put(uid, 9990 + clientType);
        }
        sockets.kickout(uid);
    }

    public static void main(String[] args) throws Exception {
        int http = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        int login = args.length > 1 ? Integer.parseInt(args[1]) : 18081;
        int lng = args.length > 2 ? Integer.parseInt(args[2]) : 18082;
        File assets = new File(args.length > 3 ? args[3] : "src/main/assets");
        CloudStandIn c = start(http, login, lng, assets);
        // optional: an account (phone password) and its devices (did,model,name ...)
        if (args.length > 5) {
            c.addUser(args[4], args[5]);
            for (int i = 6; i < args.length; i++) {
                String[] d = args[i].split(",", 3);
                c.addDevice(d[0], d[1], d[2], "1234");
                c.bind(args[4], d[0]);
            }
        }
        System.out.println("[cloud stand-in] http " + c.httpAddr() + " (app API " + c.apiBase() + "), login 127.0.0.1:"
                + c.loginPort() + ", long connection 127.0.0.1:" + c.longPort() + ", UI packages from "
                + assets.getAbsolutePath());
        Thread.currentThread().join();
    }
}
