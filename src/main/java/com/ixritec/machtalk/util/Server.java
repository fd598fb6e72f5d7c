package com.ixritec.machtalk.util;

/**
 * Server addresses of the SDK. resetServer points every base at another host.
 */
public class Server {

    private static final String DEFAULT_HTTP = "http://sdk-api.cloud.example";

    public static String baseUrl = DEFAULT_HTTP;

    public static String baseUser = DEFAULT_HTTP + "/user";

    public static String baseDevice = DEFAULT_HTTP + "/device";

    public static String baseData = DEFAULT_HTTP + "/data";

    public static String baseScene = DEFAULT_HTTP + "/scene";

    /**
     * 登录服务器地址与端口
     */
    public static String loginAddr = "sdk-login.cloud.example";

    public static int loginPort = 7779;

    /** Host of the recipe (menu) files; a setting points it at another server. */
    public static String menuHost = "http://menus.example";

    /**
     * @param httpAddr http地址, 如 http://host:port (末尾不带 /)
     * @param host 登录服务器地址
     * @param port 登录服务器端口
     */
    public static void resetServer(String httpAddr, String host, int port) {
        if (httpAddr != null) {
            baseUrl = httpAddr;
            baseUser = httpAddr + "/user";
            baseDevice = httpAddr + "/device";
            baseData = httpAddr + "/data";
            baseScene = httpAddr + "/scene";
        }
        loginAddr = host;
        loginPort = port;
    }
}
