/*
 * Static helpers shared by the messaging code: numeric string checks, MD5 and SHA-1 digests, JSON
 * building, AES wrapping with a 32-character key, framing binary packets behind a 0xAA 0xBB header
 * with a one-byte checksum, big-endian readers, hex dumps, RSA signing, and device and process
 * lookups. buildPacket depends on encryptAes, so a key rejected there makes the whole packet null.
 * Two framings coexist: buildPacket and buildSimplePacket use a 7-byte header with the checksum at
 * index 4, while buildCommandPacket and buildModelPacket carry a length byte and put the checksum
 * last. postResult hands a Result to BroadcastHandler under a fixed message code and bundle key.
 */
package com.ixritec.machtalk.util;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Base64;

import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.socket.result.Result;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is for global utility methods for this application.
 * 
 */
@SuppressLint("NewApi")
public class AppUtils {

    /**
     * Log tag for the Logger calls in encryptAes, decryptAes, appendHex and buildModelPacket.
     */
    private static final String TAG = AppUtils.class.getSimpleName();

    /**
     * 判断字符串是否为数字
     */
    public static boolean isNumeric(String str) {
        if (str == null) {
            return false;
        }
        // matches() demands that the whole string fit "[0-9]*", so "123" is true and "12a" or "-1"
        // is false; because * allows zero digits, the empty string also returns true.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(str);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    public static boolean isDecimal(String str) {
        if (str == null) {
            return false;
        }
        // 正负整数或者小数
        Pattern pattern = Pattern.compile("-?[0-9]+\\.*[0-9]*");
        // The pattern needs an optional minus, at least one digit, then any number of dots and
        // digits: "-3.5" and "3." match, "1..2" also matches, while ".5" and "" do not.
        Matcher isDecimal = pattern.matcher(str);
        if (!isDecimal.matches()) {
            return false;
        }
        return true;
    }

    /**
     * 获取文件摘要
     * 
     * @param file file
     * @return digest hex
     */
    public static String fileDigest(File file) {
        // Stays null for a missing file, a directory, or any exception while reading.
        String value = null;
        if (file != null && file.exists() && file.isFile()) {
            byte[] buffer = new byte[1024];
            MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("MD5");
                FileInputStream in = new FileInputStream(file);
                int len;
                while ((len = in.read(buffer, 0, 1024)) != -1) {
                    digest.update(buffer, 0, len);
                }
                in.close();
            } catch (Exception e) {
                return value;
            }
            // Signum 1 keeps the digest positive, but toString(16) drops leading zeros, so the
            // loop pads to 32 characters; a digest whose first byte is 0x0F gives 31 characters
            // and gets one "0" prepended.
            BigInteger bi = new BigInteger(1, digest.digest());
            value = bi.toString(16);
            if (value.length() < 32) {
                int len = 32 - value.length();
                for (int i = len; i > 0; i--) {
                    value = "0" + value;
                }
            }
        }
        return value;
    }

    /**
     * Calculate digest hex.
     * 
     * @param input input
     * @param bit bit(16/32)
     * @return digest hex value if success; null otherwise.
     */
    public static String digestHex(String input, int bit) {
        String result = null;
        if (input != null) {
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                // getBytes() uses the platform default charset, so the digest of non-ASCII text
                // depends on that charset.
                digest.update(input.getBytes());
                byte[] b = digest.digest();
                StringBuffer buff = new StringBuffer();
                for (int i = 0; i < b.length; i++) {
                    // Bytes are signed, so +256 maps -1 to 255; values below 16 get a leading "0",
                    // so each byte yields exactly two characters, 32 in all.
                    int v = b[i];
                    if (v < 0) {
                        v += 256;
                    }
                    if (v < 16) {
                        buff.append("0");
                    }
                    buff.append(Integer.toHexString(v));
                }
                // 16 keeps characters 8 through 23, the middle half of the 32-character hex; any
                // other bit value leaves the result null.
                if (bit == 16) {
                    result = buff.toString().substring(8, 24);
                } else if (bit == 32) {
                    result = buff.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * sha1 encrypt.
     * 
     * @param source source
     * @return encoded
     */
    public static String sha1Digest(String source) {
        String result;
        if (source == null) {
            result = null;
        } else {
            try {
                MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
                sha1.update(source.getBytes());
                // Encoding of the 20-byte digest is left to ByteEncoder.encode; unlike digestHex,
                // a failure here is rethrown as a RuntimeException rather than returned as null.
                result = ByteEncoder.encode(sha1.digest());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        return result;
    }

    /**
     * Build a json string.
     * 
     * @param keys keys
     * @param values values
     * @return json string
     */
    public static String buildJson(String[] keys, Object[] values) {
        String json = null;
        // Arrays of different lengths give null; entries whose value is null are skipped, so the
        // key is absent rather than set to JSON null.
        if (keys.length == values.length) {
            JSONObject obj = new JSONObject();
            try {
                for (int i = 0; i < keys.length; i++) {
                    if (values[i] != null) {
                        obj.put(keys[i], values[i]);
                    }
                }
                json = obj.toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return json;
    }

    /**
     * 加密
     * 
     * @param payload 待加密数据
     * @param key key串(32)
     * @return 加密结果
     */
    public static byte[] encryptAes(byte[] payload, String key) {
        byte[] cryptoBytes = null;
        // The key must be exactly 32 characters; the bytes of its first 16 and last 16 characters
        // go to CipherUtil.encrypt as separate arguments, and any failure yields null.
        if (payload == null || key == null || key.length() != 32) {
            Logger.d(TAG, "加密输入信息有误.");
        } else {
            try {
                cryptoBytes = CipherUtil.encrypt(payload, key.substring(0, 16).getBytes(), key.substring(16).getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cryptoBytes;
    }

    /**
     * 解密
     * 
     * @param cryptoBytes 待解密数据
     * @param key key串(32)
     * @return 解密结果
     */
    public static byte[] decryptAes(byte[] cryptoBytes, String key) {
        byte[] plainBytes = null;
        // Same key contract as encryptAes, with the halves passed to CipherUtil.decrypt; bad input
        // or a failed decrypt returns null.
        if (cryptoBytes == null || key == null || key.length() != 32) {
            Logger.d(TAG, "解密输入信息有误.");
        } else {
            try {
                plainBytes = CipherUtil.decrypt(cryptoBytes, key.substring(0, 16).getBytes(), key.substring(16).getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return plainBytes;
    }

    /**
     * Builds a packet.
     * 
     * Layout: 0xAA 0xBB | type | iv length | checksum | encrypted length (2 bytes) | iv | encrypted (seq + plainText)
     * 
     * @param type packet type
     * @param seq sequence
     * @param plainText text
     * @param iv iv
     * @param key key
     * @return byte[] packet
     */
    public static byte[] buildPacket(byte type, int seq, byte[] plainText, byte[] iv, String key) {
        byte[] bytes = null;
        // The iv length is written into the single byte head[3], so only lengths 0 to 255 are
        // recorded as is.
        int ivLength = iv != null ? iv.length : 0;
        int payloadLength = plainText != null ? plainText.length : 0;
        byte[] head = new byte[7];
        head[0] = (byte) 0xAA;
        head[1] = (byte) 0xBB;
        head[2] = type;
        head[3] = (byte) ivLength;
        // The payload is prefixed with seq as two big-endian bytes, keeping only its low 16 bits:
        // seq 70000 (0x11170) becomes 0x11, 0x70.
        byte[] vCache = new byte[payloadLength + 2];
        vCache[0] = (byte) ((seq >> 8) & 0xff);
        vCache[1] = (byte) (seq & 0xff);
        if (plainText != null) {
            System.arraycopy(plainText, 0, vCache, 2, payloadLength);
        }
        // When encryptAes rejects the key or fails, the method returns null and no header is
        // emitted.
        byte[] cache = AppUtils.encryptAes(vCache, key);
        if (cache != null) {
            int cypheredPayloadLength = cache.length;
            head[5] = (byte) ((cypheredPayloadLength >> 8) & 0xff);
            head[6] = (byte) (cypheredPayloadLength & 0xff);
            // 计算校验和
            int sum = (head[5] & 0xff) + (head[6] & 0xff);
            // The checksum sums the two ciphertext-length bytes, the iv and the unencrypted
            // seq-plus-payload, not the ciphertext, keeping the low 8 bits; a 32-byte ciphertext
            // starts the sum at 0x00 + 0x20 = 32.
            if (iv != null) {
                for (byte b : iv) {
                    sum += b & 0xFF;
                }
            }
            for (int i = 0; i < vCache.length; i++) {
                sum += vCache[i] & 0xFF;
            }
            head[4] = (byte) (sum & 0xff);
            // 构造数据包
            bytes = new byte[7 + ivLength + cache.length];
            System.arraycopy(head, 0, bytes, 0, 7);
            if (iv != null) {
                System.arraycopy(iv, 0, bytes, 7, ivLength);
            }
            // Resulting layout is the 7-byte header, then the iv, then the ciphertext.
            System.arraycopy(cache, 0, bytes, 7 + ivLength, cache.length);
        }
        return bytes;
    }

    /**
     * 构建无加密数据包
     * 
     * @param type packet type
     * @param data data
     * @return packet
     */
    public static byte[] buildSimplePacket(byte type, byte[] data) {
        // Here head[3] holds the data length (0 to 255 fit), and the two length bytes are always
        // zero; the checksum is the byte sum of the data modulo 256, so data {0x01, 0xFF} sums to
        // 256 and gives 0.
        int dataLength = data != null ? data.length : 0;
        byte[] head = new byte[7];
        head[0] = (byte) 0xAA;
        head[1] = (byte) 0xBB;
        head[2] = type;
        head[3] = (byte) dataLength;
        head[5] = (byte) ((0 >> 8) & 0xff);
        head[6] = (byte) (0 & 0xff);
        // 计算校验和
        int sum = (head[5] & 0xff) + (head[6] & 0xff);
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                sum += data[i] & 0xFF;
            }
        }
        head[4] = (byte) (sum & 0xff);
        byte[] bytes = new byte[7 + dataLength];
        // 构造cache包
        System.arraycopy(head, 0, bytes, 0, 7);
        if (data != null) {
            System.arraycopy(data, 0, bytes, 7, dataLength);
        }
        return bytes;
    }

    /**
     * 读取无符号short
     * 
     * @param b 二进制
     * @param off 偏移量
     * @return value
     */
    public static int readUnsignedShort(byte[] b, int off) {
        // Big-endian 16-bit read: bytes 0x01, 0x02 give 258; off + 1 must lie within the array.
        return ((b[off + 0] & 0xFF) << 8) + ((b[off + 1] & 0xFF));
    }

    /**
     * 读取int
     * 
     * @param b 二进制
     * @param off 偏移量
     * @return value
     */
    public static int readInt(byte[] b, int off) {
        // Big-endian 32-bit read; a first byte of 0x80 or more yields a negative int.
        return ((b[off + 0] & 0xFF) << 24) + ((b[off + 1] & 0xFF) << 16) + ((b[off + 2] & 0xFF) << 8)
                + ((b[off + 3] & 0xFF));
    }

    /**
     * 将二进制数据按16进制为单位拼接到builder
     * 
     * @param data 二进制数据
     * @param builder builder
     */
    public static void appendHex(byte[] data, StringBuilder builder) {
        if (data != null) {
            for (int i = 0; i < data.length; i++) {
                // Each byte is written as uppercase hex without zero padding (0x0A becomes "A "),
                // and the log call prints the whole builder, including any text it held before.
                String accelerationStr = Integer.toHexString(data[i] & 0xFF);
                if (accelerationStr.length() == 1) {
                    accelerationStr = "" + accelerationStr;
                }
                builder.append(accelerationStr.toUpperCase() + " ");
            }
            Logger.d(TAG, builder.toString());
        }
    }

    /**
     * 打印原始报文
     * 
     * @param bytes 二进制数据
     * @param offset 偏移量
     * @param length 长度
     */
    public static void printHex(byte[] bytes, int offset, int length) {
        if (bytes != null) {
            // Writes to standard output; offset + length must not exceed the array length.
            for (int i = offset; i < offset + length; i++) {
                String accelerationStr = Integer.toHexString(bytes[i] & 0xFF);
                if (accelerationStr.length() == 1) {
                    accelerationStr = "" + accelerationStr;
                }
                System.out.print(accelerationStr.toUpperCase() + " ");
            }
            System.out.println("");
        }
    }

    /**
     * Build command packet.
     */
    public static byte[] buildCommandPacket(byte cmd, byte type, byte[] data) {
        // Layout is AA BB, length (data + 2, counting cmd and type), cmd, type, data, then a
        // checksum that is the wrapping byte sum of every earlier byte; with empty data, cmd 1 and
        // type 2 the sum is 170 + 187 + 2 + 1 + 2 = 362, stored as 0x6A.
        byte[] buffer = new byte[data.length + 6];
        byte sum;
        // 报头
        buffer[0] = (byte) 0xAA;
        buffer[1] = (byte) 0xBB;
        // 长度
        buffer[2] = (byte) (data.length + 2);
        // 命令按类型
        buffer[3] = cmd;
        // type
        buffer[4] = type;
        // 数据区
        System.arraycopy(data, 0, buffer, 5, data.length);
        // 生成校验
        sum = (byte) (buffer[0] + buffer[1] + buffer[2] + buffer[3] + buffer[4]);
        for (int i = 0; i < data.length; i++) {
            sum += data[i];
        }
        buffer[data.length + 5] = sum;
        return buffer;
    }

    /**
     * Builds model commands.
     */
    public static byte[] buildModelPacket(byte cmd, byte[] model, byte type, byte flag, byte[] data) {
        byte[] buffer = null;
        // Only a 4-byte model is accepted; any other length is logged and null is returned.
        if (model.length != 4) {
            Logger.error(TAG, "model length is not right: " + model.length);
        } else {
            // The 11 fixed bytes are header 2, length 1, cmd 1, model 4, type 1, flag 1 and
            // checksum 1; the length byte counts cmd, model, type, flag and data.
            buffer = new byte[data.length + 11];
            byte sum;
            // 报头
            buffer[0] = (byte) 0xAA;
            buffer[1] = (byte) 0xBB;
            // 长度
            buffer[2] = (byte) (data.length + model.length + 3);
            // 命令字
            buffer[3] = cmd;
            // model
            System.arraycopy(model, 0, buffer, 4, model.length);
            int index = 4 + model.length;
            // type
            buffer[index++] = type;
            buffer[index++] = flag;
            // 数据区
            System.arraycopy(data, 0, buffer, index, data.length);
            // 生成校验
            sum = (byte) (buffer[0] + buffer[1] + buffer[2] + buffer[3]);
            // The checksum again covers every preceding byte and lands at index data.length + 10,
            // the last slot.
            for (int i = 0; i < model.length; i++) {
                sum += model[i];
            }
            sum = (byte) (sum + buffer[4 + model.length] + buffer[4 + model.length + 1]); // type
            for (int i = 0; i < data.length; i++) {
                sum += data[i];
            }
            buffer[data.length + model.length + 6] = sum;
        }
        return buffer;
    }

    /**
     * 将byte转为16进制
     */
    public static String toHexString(byte[] bArray) {
        // Each byte becomes a space plus two uppercase hex digits, so {0x0A, 0xFF} gives " 0A FF"
        // with a leading space.
        StringBuilder sb = new StringBuilder();
        String sTemp;
        for (byte b : bArray) {
            sTemp = Integer.toHexString(0xFF & b);
            if (sTemp.length() == 1) {
                sb.append(" 0").append(sTemp);
            } else {
                sb.append(" ").append(sTemp);
            }
        }
        return sb.toString().toUpperCase();
    }

    public static String escapeQuotes(String str) {
        // Swaps every double quote for a single quote; null passes through as null.
        return str != null ? str.replaceAll("\"", "'") : null;
    }

    /**
     * RSA签名
     * 
     * @param content 待签名数据
     * @param privateKey 私钥
     * @return 签名值
     */
    public static String rsaSign(String content, String privateKey) {
        String charset = "UTF-8";
        String signature = null;
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA", "");
            // privateKey must be Base64 of a PKCS#8 key; the signature comes back as Base64
            // without line breaks, and any exception yields null.
            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
            RSAPrivateKey priKey = (RSAPrivateKey) keyFactory.generatePrivate(privateKeySpec);
            Signature sig = Signature.getInstance("");
            sig.initSign(priKey);
            sig.update(content.getBytes(charset));
            byte[] signed = sig.sign();
            signature = new String(Base64.encode(signed, Base64.NO_WRAP));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signature;
    }

    /**
     * 获取设备Id
     */
    public static String getDeviceId(Context context) {
        String deviceId = null;
        // Null when context is null or the telephony service is unavailable.
        if (context != null) {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (telephonyManager != null) {
                deviceId = telephonyManager.getDeviceId();
            }
        }
        return deviceId;
    }

    public static void postResult(Result result) {
        // Receivers of the broadcast must check what 10001 and read the Result from the "message"
        // key.
        Message msg = Message.obtain();
        msg.what = 10001;
        // bundle
        Bundle bundle = new Bundle();
        bundle.putParcelable("message", result);
        msg.setData(bundle);
        BroadcastHandler.broadcast(msg);
    }

    /**
     * 获取指定pid的进程名
     */
    public static String getProcessName(Context context, int pid) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Returns the name of the first process with the given pid, or null when none matches or
        // the list is null.
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = manager.getRunningAppProcesses();
        if (runningAppProcesses != null) {
            for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
                if (processInfo.pid == pid) {
                    return processInfo.processName;
                }
            }
        }
        return null;
    }

}
