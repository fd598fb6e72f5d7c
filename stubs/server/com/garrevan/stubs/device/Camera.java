package com.garrevan.stubs.device;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for a network camera and its video server (the host the video SDK connects to). The cloud
 * opens a session for a device ({@link #open}) and hands it to the app; the app's video SDK connects
 * on 127.0.0.1, sends "&lt;session&gt; &lt;device id&gt;\n" and gets the camera's pictures until it
 * closes: moving bars as H.264 (baseline, I_PCM macroblocks; each frame an IDR access unit with its
 * SPS and PPS), each in a frame: type 1, flags (1 = key frame), rate, width, height (u8, u8, u16,
 * u16, u16, big-endian), payload length (u32), payload. A wrong session is closed at once.
 */
public final class Camera {

    public static final int WIDTH = 160;
    public static final int HEIGHT = 120;
    public static final int RATE = 10;
    private static final int KEPT = 50;

    private final ServerSocket server;
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final List<byte[]> sent = new CopyOnWriteArrayList<>();

    public Camera() throws IOException {
        server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    Thread c = new Thread(() -> serve(s), "camera client");
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    // closed
                }
            }
        }, "camera");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return server.getLocalPort();
    }

    /** A new video session for the device; the token the app connects with. */
    public String open(String deviceId) {
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, deviceId);
        return session;
    }

    /** The first frames' payloads sent (H.264 access units), in order. */
    public List<byte[]> sentFrames() {
        return sent;
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    private void serve(Socket s) {
        try (Socket socket = s) {
            String[] hello = String.valueOf(new BufferedReader(new InputStreamReader(socket.getInputStream(),
                    StandardCharsets.UTF_8)).readLine()).split(" ");
            if (hello.length != 2 || !hello[1].equals(sessions.get(hello[0]))) {
                return;
            }
            OutputStream out = socket.getOutputStream();
            for (int n = 0; !socket.isClosed(); n++) {
                byte[] frame = encode(n);
                byte[] h = {1, 1, 0, RATE, WIDTH >> 8, (byte) WIDTH, HEIGHT >> 8, (byte) HEIGHT,
                        (byte) (frame.length >> 24), (byte) (frame.length >> 16), (byte) (frame.length >> 8),
                        (byte) frame.length};
                out.write(h);
                out.write(frame);
                out.flush();
                if (sent.size() < KEPT) {
                    sent.add(frame);
                }
                Thread.sleep(1000 / RATE);
            }
        } catch (IOException | InterruptedException e) {
            // the app closed the session
        }
    }

    /** Picture n: vertical bars moved n * 4 pixels, as one IDR access unit (SPS, PPS, slice). */
    static byte[] encode(int n) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bits sps = new Bits();
        sps.u(8, 66); // baseline profile
        sps.u(8, 0);
        sps.u(8, 30); // level 3.0
        sps.ue(0); // seq_parameter_set_id
        sps.ue(0); // log2_max_frame_num_minus4
        sps.ue(2); // pic_order_cnt_type
        sps.ue(0); // max_num_ref_frames
        sps.u(1, 0);
        sps.ue(WIDTH / 16 - 1);
        sps.ue(HEIGHT / 16 - 1);
        sps.u(1, 1); // frame_mbs_only_flag
        sps.u(1, 0);
        sps.u(1, 0); // no cropping
        sps.u(1, 0); // no VUI
        sps.trailing();
        out.writeBytes(sps.nal(0x67));
        Bits pps = new Bits();
        pps.ue(0);
        pps.ue(0);
        pps.u(1, 0); // CAVLC
        pps.u(1, 0);
        pps.ue(0); // one slice group
        pps.ue(0);
        pps.ue(0);
        pps.u(1, 0);
        pps.u(2, 0);
        pps.se(0);
        pps.se(0);
        pps.se(0);
        pps.u(1, 0); // no deblocking control
        pps.u(1, 0);
        pps.u(1, 0);
        pps.trailing();
        out.writeBytes(pps.nal(0x68));
        Bits slice = new Bits();
        slice.ue(0); // first_mb_in_slice
        slice.ue(7); // I slice
        slice.ue(0);
        slice.u(4, 0); // frame_num
        slice.ue(n & 0xff); // idr_pic_id
        slice.u(1, 0); // no_output_of_prior_pics_flag
        slice.u(1, 0); // long_term_reference_flag
        slice.se(0); // slice_qp_delta
        for (int my = 0; my < HEIGHT / 16; my++) {
            for (int mx = 0; mx < WIDTH / 16; mx++) {
                slice.ue(25); // I_PCM
                slice.align();
                for (int y = 0; y < 16; y++) {
                    for (int x = 0; x < 16; x++) {
                        slice.u(8, ((mx * 16 + x + n * 4) / 20) % 2 == 0 ? 210 : 40);
                    }
                }
                for (int c = 0; c < 2 * 64; c++) {
                    slice.u(8, c < 64 ? 90 + my * 8 : 160 - mx * 6);
                }
            }
        }
        slice.trailing();
        out.writeBytes(slice.nal(0x65));
        return out.toByteArray();
    }

    /** An H.264 RBSP bit writer. */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int current;
        private int count;

        void u(int bits, int value) {
            for (int i = bits - 1; i >= 0; i--) {
                current = (current << 1) | ((value >> i) & 1);
                if (++count == 8) {
                    out.write(current);
                    current = 0;
                    count = 0;
                }
            }
        }

        void ue(int value) {
            int length = 32 - Integer.numberOfLeadingZeros(value + 1);
            u(length - 1, 0);
            u(length, value + 1);
        }

        void se(int value) {
            ue(value <= 0 ? -2 * value : 2 * value - 1);
        }

        void align() {
            while (count != 0) {
                u(1, 0);
            }
        }

        void trailing() {
            u(1, 1);
            align();
        }

        /** The NAL unit with its start code, header and emulation prevention bytes. */
        byte[] nal(int header) {
            ByteArrayOutputStream nal = new ByteArrayOutputStream();
            nal.writeBytes(new byte[] {0, 0, 0, 1, (byte) header});
            int zeros = 0;
            for (byte b : out.toByteArray()) {
                if (zeros >= 2 && (b & 0xff) <= 3) {
                    nal.write(3);
                    zeros = 0;
                }
                nal.write(b);
                zeros = b == 0 ? zeros + 1 : 0;
            }
            return nal.toByteArray();
        }
    }
}
