/*
 * Integer codes grouped by name prefix: commands, events, request and response pairs, push states,
 * connection status, modes, and success and error results. The class holds only constants, and
 * across all of its groups no two share a value.
 */
package com.ixritec.machtalk.util;

/**
 * STATUS CODE
 */
public class StatusCode {

    /**
     * CMD values run consecutively from 1000 to 1011.
     */
    public static final int CMD_LOGIN = 1000;

    public static final int CMD_LOGOUT = 1001;

    public static final int CMD_HEARTBEAT = 1002;

    public static final int CMD_SYNC = 1003;

    public static final int CMD_QUERY = 1004;

    public static final int CMD_CONTROL = 1005;

    public static final int CMD_CONFIG = 1006;

    public static final int CMD_UPGRADE = 1007;

    public static final int CMD_REPORT = 1008;

    public static final int CMD_NOTIFY = 1009;

    public static final int CMD_ACK = 1010;

    public static final int CMD_RESET = 1011;

    /**
     * EVENT values are 20001 to 20003.
     */
    public static final int EVENT_ONLINE = 20001;

    public static final int EVENT_OFFLINE = 20002;

    public static final int EVENT_DATA = 20003;

    /**
     * For most names the RESP value is the REQ value plus one (REQ_STATUS 20014, RESP_STATUS
     * 20015), but bind and unbind differ: REQ_BIND and REQ_UNBIND are 200110 and 200111, while
     * RESP_BIND and RESP_UNBIND are 20012 and 20013, so a response code cannot be derived from its
     * request code.
     */
    public static final int REQ_BIND = 200110;

    public static final int REQ_UNBIND = 200111;

    public static final int RESP_BIND = 20012;

    public static final int RESP_UNBIND = 20013;

    public static final int REQ_STATUS = 20014;

    public static final int RESP_STATUS = 20015;

    public static final int REQ_SETTING = 200210;

    public static final int RESP_SETTING = 200211;

    public static final int REQ_SCHEDULE = 20022;

    public static final int RESP_SCHEDULE = 20023;

    public static final int REQ_FIRMWARE = 20024;

    public static final int RESP_FIRMWARE = 20025;

    public static final int REQ_ALARM = 200310;

    public static final int RESP_ALARM = 200311;

    public static final int REQ_LOG = 20032;

    public static final int RESP_LOG = 20033;

    public static final int REQ_SNAPSHOT = 20034;

    public static final int RESP_SNAPSHOT = 20035;

    public static final int REQ_COUNTER = 200410;

    public static final int RESP_COUNTER = 200411;

    public static final int REQ_TIMER = 20042;

    public static final int RESP_TIMER = 20043;

    public static final int REQ_MODE = 20044;

    public static final int RESP_MODE = 20045;

    public static final int REQ_GROUP = 200510;

    public static final int RESP_GROUP = 200511;

    public static final int REQ_USER = 20052;

    public static final int RESP_USER = 20053;

    public static final int REQ_ROLE = 20054;

    public static final int RESP_ROLE = 20055;

    public static final int REQ_SCENE = 200610;

    public static final int RESP_SCENE = 200611;

    public static final int REQ_RULE = 20062;

    public static final int RESP_RULE = 20063;

    public static final int REQ_TASK = 20064;

    public static final int RESP_TASK = 20065;

    public static final int REQ_MAP = 200710;

    public static final int RESP_MAP = 200711;

    public static final int REQ_ZONE = 20072;

    public static final int RESP_ZONE = 20073;

    public static final int REQ_TAG = 20074;

    public static final int RESP_TAG = 20075;

    /**
     * PUSH values run consecutively from 3000 to 3009.
     */
    public static final int PUSH_START = 3000;

    public static final int PUSH_STOP = 3001;

    public static final int PUSH_PAUSE = 3002;

    public static final int PUSH_RESUME = 3003;

    public static final int PUSH_RETRY = 3004;

    public static final int PUSH_CANCEL = 3005;

    public static final int PUSH_DONE = 3006;

    public static final int PUSH_FAIL = 3007;

    public static final int PUSH_PROGRESS = 3008;

    public static final int PUSH_ACK = 3009;

    /**
     * STATUS uses 1 and 2, and the MODE values continue from 3, so a status and a mode never share
     * a number.
     */
    public static final int STATUS_CONNECTED = 1;

    public static final int STATUS_DISCONNECTED = 2;

    /**
     * The two deprecated legacy modes keep 3 and 4; the current modes run from 5 to 8.
     */
    @Deprecated
    public static final int MODE_LEGACY = 3;

    @Deprecated
    public static final int MODE_LEGACY_V2 = 4;

    public static final int MODE_SYNC = 5;

    public static final int MODE_ASYNC = 6;

    public static final int MODE_BATCH = 7;

    public static final int MODE_STREAM = 8;

    /**
     * SUCCESS is 0 and ERROR_UNKNOWN is negative while the other errors are positive, so a failure
     * test should compare against SUCCESS rather than check for a positive value.
     */
    public static final int SUCCESS = 0;

    public static final int ERROR_UNKNOWN = -100000;

    public static final int ERROR_NETWORK = 10000;

    public static final int ERROR_TIMEOUT = 10001;

    public static final int ERROR_AUTH = 10002;

    public static final int ERROR_PARAM = 10003;

    public static final int ERROR_SERVER = 10004;

    /**
     * Device and frame errors start at 10010, leaving 10005 to 10009 unused.
     */
    public static final int ERROR_DEVICE_OFFLINE = 10010;

    public static final int ERROR_DEVICE_BUSY = 10011;

    public static final int ERROR_SIGN = 10012;

    public static final int ERROR_CRYPTO = 10013;

    public static final int ERROR_FRAME = 10014;

    public static final int ERROR_CHECKSUM = 10015;

    public static final int ERROR_VERSION = 10016;

    public static final int ERROR_QUOTA = 10017;

    public static final int ERROR_RESOURCE = 10018;

}
