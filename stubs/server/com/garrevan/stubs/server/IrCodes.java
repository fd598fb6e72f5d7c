package com.garrevan.stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Stand-in for the cloud's IR code library (part of {@link CloudStandIn}): air-conditioner brands, the
 * remote codes of each brand with their commands, and the signature an IR hub reports when it hears a
 * remote of that code. An IR hub (a device of product 040) is played by {@link SocketServers}.
 */
final class IrCodes {

    /** The library's device type of air conditioners. */
    static final String AIR_CONDITIONER = "7";

    private static final String[][] BRANDS = {{"1", "Gree", "1"}, {"2", "Midea", "1"}, {"3", "Haier", "0"},
            {"4", "Daikin", "0"}};

    /** Code ids: brand id * 1000 + 1, + 2. */
    static boolean known(String codeId) {
        return codeId != null && codeId.matches("[1-4]00[12]");
    }

    /** The signature a hub reports for a remote of the code. */
    static String signature(String codeId) {
        return "sig" + codeId;
    }

    static JsonArray brands() {
        JsonArray a = new JsonArray();
        for (String[] b : BRANDS) {
            JsonObject o = new JsonObject();
            o.addProperty("bid", Integer.valueOf(b[0]));
            o.addProperty("name", b[1]);
            o.addProperty("common", Integer.valueOf(b[2]));
            a.add(o);
        }
        return a;
    }

    /** The codes of a brand to try one after the other, each with its power-on command. */
    static JsonArray codes(String brandId) {
        JsonArray a = new JsonArray();
        for (int i = 1; i <= 2 && brandId != null && brandId.matches("[1-4]"); i++) {
            String id = brandId + "00" + i;
            JsonObject c = library(id);
            c.getAsJsonObject("rc_command").remove("off");
            a.add(c);
        }
        return a;
    }

    /** A code's command library: "" holds its id (the key the app reads it by). */
    static JsonObject library(String codeId) {
        JsonObject c = new JsonObject();
        c.addProperty("", codeId);
        c.addProperty("zip", 1);
        JsonObject cmd = new JsonObject();
        cmd.addProperty("on", "38000," + codeId + ",1");
        cmd.addProperty("off", "38000," + codeId + ",0");
        c.add("rc_command", cmd);
        return c;
    }

    /** The codes a hub's reported signature fits, in Chinese and English ("cn", "en"). */
    static JsonObject matched(String signature) {
        JsonArray cn = new JsonArray();
        JsonArray en = new JsonArray();
        for (String[] b : BRANDS) {
            for (int i = 1; i <= 2; i++) {
                String id = b[0] + "00" + i;
                if (signature(id).equals(signature)) {
                    JsonObject o = new JsonObject();
                    o.addProperty("codeId", id);
                    o.addProperty("firm", b[1]);
                    o.addProperty("mode", "cool,heat,auto");
                    o.addProperty("windSpeed", "auto,low,high");
                    o.addProperty("desc", "temp:26");
                    cn.add(o);
                    en.add(o.deepCopy());
                }
            }
        }
        JsonObject r = new JsonObject();
        r.add("cn", cn);
        r.add("en", en);
        return r;
    }
}
