/*
 * Groups the enumerations passed in SDK requests and results. Only ClientType carries a number,
 * which maps a server's type code back to a constant.
 */
package com.ixritec.machtalk.util;

/**
 * Enumerations used in SDK requests and results.
 */
public class EnumData {

    /**
     * 账号类型
     */
    public enum UserType {
        PHONE, EMAIL
    }

    /**
     * 验证码用途
     */
    public enum ValCodeType {
        VALCODE_REGIST, VALCODE_RESET_PASSWORD, VALCODE_CHANGE_PHONE, VALCODE_BIND_PHONE
    }

    /**
     * 解绑方式
     */
    public enum UnbindType {
        UNBIND, HOST_UNBIND, HOST_UNBIND_CLIENT, GATE_WAY_UNBIND
    }

    /**
     * 客户端类型, 值为踢下线时服务器给出的类型号
     */
    public enum ClientType {
        ANDROID(1), IOS(2), WINDOW(3), WEB(4), WEIXIN(5);

        private int type;

        ClientType(int type) {
            this.type = type;
        }

        /**
         * Returns null for an unknown number.
         */
        public static ClientType valueOf(int type) {
            // Linear search over all constants: 3 returns WINDOW, while 0 or 6 matches none and
            // yields null, so callers must check for null.
            for (ClientType t : values()) {
                if (t.type == type) {
                    return t;
                }
            }
            return null;
        }
    }
}
