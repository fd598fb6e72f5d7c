package com.garrevan.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the cloud (part of {@link CloudStandIn}): the in-memory state every answer is
 * computed from: users, SMS codes, devices and their values, bindings, groups, share codes,
 * scenes, offline messages, family relations, feedback, news, the app version, the device
 * models (the demo model whose UI package the app ships in its assets) and the places (provinces
 * and their cities, each with its location and weather). Callers lock on it.
 */
final class CloudState {

    /** The stand-in's error codes; also served as the app's error-code properties file. */
    static final Map<Integer, String> ERRORS = new LinkedHashMap<>();

    static {
        ERRORS.put(10002, "Authentication failed");
        ERRORS.put(10003, "Invalid parameter");
        ERRORS.put(20001, "The account is already registered");
        ERRORS.put(20002, "The account does not exist");
        ERRORS.put(20003, "Wrong verification code");
        ERRORS.put(20004, "The verification token is invalid");
        ERRORS.put(20005, "Wrong password");
        ERRORS.put(30001, "The device does not exist");
        ERRORS.put(30002, "The device is not bound to this account");
        ERRORS.put(30003, "Wrong device pin");
        ERRORS.put(40001, "Not found");
    }

    /** The kinds of weather a place has (the scene weather condition's choices); weather_code = index. */
    static final String[] WEATHER_KINDS = {"sunny", "cloudy", "overcast", "rain", "snow", "fog"};

    final Map<String, JsonObject> users = new LinkedHashMap<>();      // uid -> profile
    final Map<String, String> passwords = new HashMap<>();            // uid -> password hash
    final Map<String, String> apiKeys = new HashMap<>();              // uid -> api key
    final Map<String, String> smsCodes = new HashMap<>();             // account -> last code sent
    final Map<String, String> codeFlags = new HashMap<>();            // account -> what that code is for
    final Map<String, String> tokens = new HashMap<>();               // validate token -> account
    final Map<String, Integer> pendingKicks = new HashMap<>();        // uid -> login refusal code
    final Map<String, JsonObject> models = new LinkedHashMap<>();     // modelId -> model
    final Map<String, JsonObject> devices = new LinkedHashMap<>();    // did -> device
    final Map<String, JsonObject> values = new HashMap<>();           // did -> "as"
    final Map<String, List<String>> bindings = new HashMap<>();       // did -> uids, host first
    final Map<Integer, JsonObject> groups = new LinkedHashMap<>();
    final Map<String, String> shareCodes = new HashMap<>();           // code -> did
    final Map<Integer, JsonObject> scenes = new LinkedHashMap<>();
    final List<JsonObject> sceneRecords = new ArrayList<>();
    final Map<String, List<JsonObject>> offline = new HashMap<>();    // uid -> messages
    final Map<String, JsonObject> business = new HashMap<>();         // official message id -> message
    final Map<Integer, JsonObject> family = new LinkedHashMap<>();
    final List<JsonObject> appFeedback = new ArrayList<>();
    final List<JsonObject> deviceFeedback = new ArrayList<>();
    final List<JsonObject> news = new ArrayList<>();
    final Map<String, byte[]> files = new HashMap<>();                 // file id -> bytes
    final Map<String, JsonObject> orders = new HashMap<>();           // uid -> {did: order}
    final Map<String, String> menus = new HashMap<>();                 // recipe id -> cmd.json
    final Map<String, String> irRemotes = new HashMap<>();             // IR hub did -> code id of the remote it hears
    final Map<String, String> irDeviceIds = new HashMap<>();           // uid -> IR library device id
    final List<JsonObject> brandReports = new ArrayList<>();           // brands and models users reported
    JsonObject appVersion = new JsonObject();
    final Map<Integer, JsonObject> weathers = new LinkedHashMap<>();  // cityId -> its weather
    JsonObject places = new JsonObject();                             // {"provinces":[{..., "cityList"}]}
    private int nextId = 1;

    CloudState() {
        addModel("socket", "SCT", "007", "P06", "Smart socket", "1",
                "[{\"aid\":1,\"name\":\"power\",\"type\":2,\"min\":0,\"max\":1,\"cond\":3}]");
        addModel("heater", "SCT", "007", "P02", "Wall heater", "1",
                "[{\"aid\":1,\"name\":\"power\",\"type\":2,\"min\":0,\"max\":1,\"cond\":3},"
                        + "{\"aid\":3,\"name\":\"temperature\",\"type\":1,\"min\":5,\"max\":35,\"cond\":3}]");
        // a plug added through its hotspot (its model id is the 6-letter code the app checks a
        // configured device's type against) and an IR remote hub (product 040: an IR device to the app)
        addModel("smplug", "SCT", "007", "P06", "Wi-Fi plug", "1", "002",
                "[{\"aid\":1,\"name\":\"power\",\"type\":2,\"min\":0,\"max\":1}]");
        addModel("irhubs", "SCT", "040", "R01", "IR remote hub", "1",
                "[{\"aid\":1,\"name\":\"power\",\"type\":2,\"min\":0,\"max\":1}]");
        addModel("camera", "SCT", "050", "C01", "Camera", "1",
                "[{\"aid\":1,\"name\":\"power\",\"type\":2,\"min\":0,\"max\":1}]");
        appVersion.addProperty("version", "3.1.4.1");
        appVersion.addProperty("versionCode", 3048);
        appVersion.addProperty("note", "");
        appVersion.addProperty("force", 0);
        for (int i = 1; i <= 12; i++) {
            // a news item: time in seconds, listed by orderNo; content is the article's HTML
            JsonObject n = new JsonObject();
            n.addProperty("id", nextId());
            n.addProperty("title", "Smart home news " + i);
            n.addProperty("content", "<p style=\"height:auto;\">Smart home news " + i + ": the full article.</p>");
            n.addProperty("time", System.currentTimeMillis() / 1000 - i * 3600);
            n.addProperty("resource", "Garrevan");
            n.addProperty("orderNo", i);
            news.add(n);
        }
        places.add("provinces", new JsonArray());
        addPlace("Shanghai", "Shanghai", 31.23, 121.47, "sunny", 22, 48);
        addPlace("Guangdong", "Guangzhou", 23.13, 113.26, "rain", 27, 30);
        addPlace("Guangdong", "Shenzhen", 22.54, 114.06, "cloudy", 28, 25);
        addPlace("Beijing", "Beijing", 39.90, 116.40, "overcast", 12, 90);
    }

    int nextId() {
        return nextId++;
    }

    static String hex32() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** A device model added through the guide and Wi-Fi settings (add type "1"). */
    void addModel(String modelId, String firm, String product, String model, String name, String resVer,
                  String attrs) {
        addModel(modelId, firm, product, model, name, resVer, "1", attrs);
    }

    /**
     * A device model, at firmware version 1; addType = how the app adds it (CategoryListActivity: "002" by
     * its hotspot, "200" by a scanned code, else the guide and Wi-Fi settings); attrs = its attributes (aid,
     * name, type, min, max) as a JSON array.
     */
    void addModel(String modelId, String firm, String product, String model, String name, String resVer,
                  String addType, String attrs) {
        JsonObject m = new JsonObject();
        m.addProperty("modelId", modelId);
        m.addProperty("firm", firm);
        m.addProperty("product", product);
        m.addProperty("model", model);
        m.addProperty("name", name);
        m.addProperty("resVer", resVer);
        m.addProperty("addType", addType);
        m.addProperty("ver", "1");
        m.add("attrs", com.google.gson.JsonParser.parseString(attrs));
        models.put(modelId, m);
    }

    /** Folder of a model's UI package, as the app names it: firm_product_model. */
    static String folder(JsonObject model) {
        return str(model, "firm") + "_" + str(model, "product") + "_" + str(model, "model");
    }

    /** Whether firmware version a (dotted numbers) is newer than b; false when either is unknown. */
    static boolean newer(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        String[] x = a.split("\\.");
        String[] y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int c = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (c != 0) {
                return c > 0;
            }
        }
        return false;
    }

    // ---- places

    /**
     * A city of the province (made when new) at its location, with its weather: one of WEATHER_KINDS, the
     * temperature (°C) and PM2.5, whose band gives the air quality; the next day is 3° warmer by day and 7°
     * cooler at night. Returns the city's id (province id * 100 + its number).
     */
    int addPlace(String province, String city, double lat, double lng, String weather, int temperature, int pm25) {
        JsonArray provinces = places.getAsJsonArray("provinces");
        JsonObject p = null;
        for (JsonElement e : provinces) {
            if (province.equals(str(e.getAsJsonObject(), "provinceName"))) {
                p = e.getAsJsonObject();
            }
        }
        if (p == null) {
            p = new JsonObject();
            p.addProperty("provinceId", provinces.size() + 1);
            p.addProperty("provinceName", province);
            p.add("cityList", new JsonArray());
            provinces.add(p);
        }
        int id = p.get("provinceId").getAsInt() * 100 + p.getAsJsonArray("cityList").size() + 1;
        JsonObject c = new JsonObject();
        c.addProperty("cityId", id);
        c.addProperty("cityName", city);
        c.add("provinceId", p.get("provinceId"));
        c.addProperty("lat", lat);
        c.addProperty("lng", lng);
        p.getAsJsonArray("cityList").add(c);
        // as the weather API's body gives it
        JsonObject now = new JsonObject();
        now.addProperty("temperature", String.valueOf(temperature));
        now.addProperty("weather_code", String.format("%02d", java.util.Arrays.asList(WEATHER_KINDS).indexOf(weather)));
        now.addProperty("weather", weather);
        JsonObject air = new JsonObject();
        air.addProperty("pm2_5", String.valueOf(pm25));
        air.addProperty("quality", pm25 <= 35 ? "excellent" : pm25 <= 75 ? "good" : pm25 <= 115 ? "lightly polluted"
                : pm25 <= 150 ? "moderately polluted" : "heavily polluted");
        now.add("aqiDetail", air);
        JsonObject f1 = new JsonObject();
        f1.addProperty("day_air_temperature", String.valueOf(temperature + 3));
        f1.addProperty("night_air_temperature", String.valueOf(temperature - 7));
        JsonObject info = new JsonObject();
        info.addProperty("c3", city);
        JsonObject w = new JsonObject();
        w.add("now", now);
        w.add("f1", f1);
        w.add("cityInfo", info);
        weathers.put(id, w);
        return id;
    }

    /** The weather of the city nearest to the location. */
    JsonObject weatherAt(double lat, double lng) {
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement p : places.getAsJsonArray("provinces")) {
            for (JsonElement e : p.getAsJsonObject().getAsJsonArray("cityList")) {
                JsonObject c = e.getAsJsonObject();
                double d = Math.pow(c.get("lat").getAsDouble() - lat, 2) + Math.pow(c.get("lng").getAsDouble() - lng, 2);
                if (d < best) {
                    best = d;
                    nearest = c;
                }
            }
        }
        return weathers.get(nearest.get("cityId").getAsInt());
    }

    // ---- users

    JsonObject findUser(String loginName) {
        if (loginName == null) {
            return null;
        }
        for (JsonObject u : users.values()) {
            if (loginName.equals(str(u, "telephone")) || loginName.equals(str(u, "email"))
                    || loginName.equals(str(u, "username"))) {
                return u;
            }
        }
        return null;
    }

    JsonObject addUser(String loginName, String passwordHash, boolean email) {
        JsonObject u = new JsonObject();
        String uid = hex32();
        u.addProperty("uid", uid);
        u.addProperty("username", loginName);
        u.addProperty(email ? "email" : "telephone", loginName);
        u.addProperty("nickname", loginName);
        u.addProperty("sex", 0);
        u.addProperty("subscribe", 0);
        users.put(uid, u);
        passwords.put(uid, passwordHash);
        apiKeys.put(uid, hex32());
        return u;
    }

    /** A random 6-digit code for the account, kept so that it can be read back. */
    String sendCode(String account) {
        String code = String.format("%06d", (int) (Math.random() * 1000000));
        smsCodes.put(account, code);
        System.out.println("[cloud stand-in] SMS code for " + account + ": " + code);
        return code;
    }

    // ---- devices

    JsonObject addDevice(String did, String modelId, String name, String pin) {
        JsonObject model = models.get(modelId);
        JsonObject d = new JsonObject();
        d.addProperty("did", did);
        d.addProperty("name", name);
        d.addProperty("modelId", modelId);
        if (model != null) {
            d.addProperty("firm", str(model, "firm"));
            d.addProperty("product", str(model, "product"));
            d.addProperty("model", str(model, "model"));
            d.addProperty("resVer", str(model, "resVer"));
            d.addProperty("ver", str(model, "ver"));
        }
        d.addProperty("pin", pin);
        d.addProperty("lanPin", hex32().substring(0, 16));
        d.addProperty("key", hex32());
        d.addProperty("pid", "0");
        d.addProperty("gateway", 0);
        d.addProperty("online", 1);
        devices.put(did, d);
        values.put(did, new JsonObject());
        return d;
    }

    boolean bound(String uid, String did) {
        List<String> l = bindings.get(did);
        return l != null && l.contains(uid);
    }

    void bind(String uid, String did) {
        List<String> l = bindings.computeIfAbsent(did, k -> new ArrayList<>());
        if (!l.contains(uid)) {
            l.add(uid);
        }
    }

    void unbind(String uid, String did) {
        List<String> l = bindings.get(did);
        if (l != null) {
            l.remove(uid);
        }
        for (JsonObject g : groups.values()) {
            if (uid.equals(str(g, "uid"))) {
                g.getAsJsonArray("dids").remove(new com.google.gson.JsonPrimitive(did));
            }
        }
    }

    List<String> owners(String did) {
        List<String> l = bindings.get(did);
        return l == null ? new ArrayList<>() : new ArrayList<>(l);
    }

    /** The user's devices as the app reads them (bindTime, order, host added per user). */
    JsonArray devicesOf(String uid) {
        JsonArray out = new JsonArray();
        JsonObject sorted = orders.getOrDefault(uid, new JsonObject());
        int order = 0;
        for (JsonObject d : devices.values()) {
            List<String> l = bindings.get(str(d, "did"));
            if (l != null && l.contains(uid)) {
                JsonObject c = d.deepCopy();
                int n = order++;
                c.addProperty("order", sorted.has(str(d, "did")) ? sorted.get(str(d, "did")).getAsInt() : n);
                c.addProperty("host", l.get(0).equals(uid));
                out.add(c);
            }
        }
        return out;
    }

    JsonArray groupsOf(String uid) {
        JsonArray out = new JsonArray();
        for (JsonObject g : groups.values()) {
            if (uid.equals(str(g, "uid"))) {
                JsonObject c = g.deepCopy();
                c.remove("uid");
                out.add(c);
            }
        }
        return out;
    }

    JsonArray scenesOf(String uid) {
        JsonArray out = new JsonArray();
        for (JsonObject s : scenes.values()) {
            if (uid.equals(str(s, "uid"))) {
                JsonObject c = s.deepCopy();
                c.remove("uid");
                out.add(c);
            }
        }
        return out;
    }

    /**
     * Fills each device condition's and action's (those with a deviceId) device name and data point name
     * (deviceValueName: the name of the model's attribute whose aid is the dvid), as the server does when
     * it stores a scene.
     */
    void nameDevices(JsonObject scene) {
        for (String list : new String[] {"sceneFroms", "sceneTos", "sceneFromVOS", "sceneToVOS"}) {
            for (JsonElement e : scene.has(list) ? scene.getAsJsonArray(list) : new JsonArray()) {
                JsonObject o = e.getAsJsonObject();
                JsonObject d = devices.get(str(o, "deviceId"));
                if (d == null) {
                    continue;
                }
                o.add("deviceName", d.get("name"));
                JsonObject model = models.get(str(d, "modelId"));
                for (JsonElement a : model == null ? new JsonArray() : model.getAsJsonArray("attrs")) {
                    if (str(a.getAsJsonObject(), "aid").equals(str(o, "dvid"))) {
                        o.add("deviceValueName", a.getAsJsonObject().get("name"));
                    }
                }
            }
        }
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }
}
