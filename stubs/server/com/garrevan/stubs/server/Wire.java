package com.garrevan.stubs.server;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the cloud (part of {@link CloudStandIn}): the binary frame of the TCP login and
 * long-connection servers, as the SDK writes and reads it.
 * <pre>AA BB | type | ivLen | checksum | cipherLen(2) | iv | AES(seq(2) + payload)</pre>
 * checksum = cipherLen bytes + iv bytes + plaintext bytes (seq included), low 8 bits. AES/CBC/PKCS5
 * with key = first 16 chars, iv = last 16 chars of the 32-char key string (the password hash).
 * The app's heartbeat is the bare 3 bytes AA BB 01.
 */
final class Wire {

    static final int HEARTBEAT = 0x01;

    /** One frame read from a client. plain = decrypted seq + payload, null when no cipher part. */
    static final class Frame {
        int type;
        byte[] iv = new byte[0];
        int checksum;
        byte[] cipher = new byte[0];

        byte[] plain;

        /** Decrypts with the key and checks the checksum; false when either fails. */
        boolean open(String key) {
            if (cipher.length == 0) {
                plain = null;
                return (sum(0, iv, null) & 0xff) == checksum;
            }
            try {
                plain = aes(Cipher.DECRYPT_MODE, cipher, key);
            } catch (Exception e) {
                return false;
            }
            return (sum(cipher.length, iv, plain) & 0xff) == checksum;
        }

        /** The payload after the 2 sequence bytes. */
        byte[] payload() {
            if (plain == null || plain.length < 2) {
                return new byte[0];
            }
            byte[] out = new byte[plain.length - 2];
            System.arraycopy(plain, 2, out, 0, out.length);
            return out;
        }
    }

    private Wire() {
    }

    /** Reads the next frame, skipping bytes up to AA BB. */
    static Frame read(InputStream in) throws IOException {
        int prev = -1;
        while (true) {
            int b = next(in);
            if (prev == 0xaa && b == 0xbb) {
                break;
            }
            prev = b;
        }
        Frame f = new Frame();
        f.type = next(in);
        if (f.type == HEARTBEAT) {
            return f;
        }
        int ivLen = next(in);
        f.checksum = next(in);
        int len = (next(in) << 8) | next(in);
        f.iv = readN(in, ivLen);
        f.cipher = readN(in, len);
        return f;
    }

    /** An encrypted frame: iv in clear, seq + payload under AES. */
    static byte[] build(int type, int seq, byte[] payload, byte[] iv, String key) {
        byte[] plain = new byte[2 + payload.length];
        plain[0] = (byte) (seq >> 8);
        plain[1] = (byte) seq;
        System.arraycopy(payload, 0, plain, 2, payload.length);
        byte[] cipher;
        try {
            cipher = aes(Cipher.ENCRYPT_MODE, plain, key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        return frame(type, iv, cipher, sum(cipher.length, iv, plain));
    }

    /** A frame without a cipher part (login refusal, heartbeat answer). */
    static byte[] bare(int type, byte[] iv) {
        return frame(type, iv, new byte[0], sum(0, iv, null));
    }

    private static byte[] frame(int type, byte[] iv, byte[] cipher, int checksum) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xaa);
        out.write(0xbb);
        out.write(type);
        out.write(iv.length);
        out.write(checksum & 0xff);
        out.write(cipher.length >> 8);
        out.write(cipher.length);
        out.write(iv, 0, iv.length);
        out.write(cipher, 0, cipher.length);
        return out.toByteArray();
    }

    private static int sum(int cipherLen, byte[] iv, byte[] plain) {
        int s = ((cipherLen >> 8) & 0xff) + (cipherLen & 0xff);
        for (byte b : iv) {
            s += b & 0xff;
        }
        if (plain != null) {
            for (byte b : plain) {
                s += b & 0xff;
            }
        }
        return s;
    }

    /**
     * What a device's printed code proves a bind with: the text (the time in seconds) AES-encrypted with the
     * second half of the device's 32-character key as key and iv, in lowercase hex.
     */
    static String sign(String text, String deviceKey) {
        try {
            String half = deviceKey.substring(16);
            byte[] d = aes(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8), half + half);
            StringBuilder sb = new StringBuilder();
            for (byte x : d) {
                sb.append(String.format("%02x", x & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] aes(int mode, byte[] data, String key) throws Exception {
        if (key == null || key.length() != 32) {
            throw new IllegalArgumentException("key");
        }
        Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
        c.init(mode, new SecretKeySpec(key.substring(0, 16).getBytes(StandardCharsets.UTF_8), "AES"),
                new IvParameterSpec(key.substring(16).getBytes(StandardCharsets.UTF_8)));
        return c.doFinal(data);
    }

    static byte[] u16(int v) {
        return new byte[]{(byte) (v >> 8), (byte) v};
    }

    static int u16(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    /** MD5, 32 lowercase hex: the password hash the app sends and logs in with. */
    static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : d) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static int next(InputStream in) throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return b;
    }

    private static byte[] readN(InputStream in, int n) throws IOException {
        byte[] b = new byte[n];
        int off = 0;
        while (off < n) {
            int r = in.read(b, off, n - off);
            if (r < 0) {
                throw new EOFException();
            }
            off += r;
        }
        return b;
    }
}
