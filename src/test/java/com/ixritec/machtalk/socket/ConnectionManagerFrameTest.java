/*
 * Runs ConnectionManager against plain local sockets. The first test decodes its login frame,
 * answers with frames built by AppUtils.buildPacket, and checks that only the well-formed,
 * in-sequence frame under the right key reaches a BroadcastHandler as a LoginResult. The second
 * test sends a command of about 16 MiB to a device socket with a small receive buffer and checks
 * that it arrives exactly once, whole. Both tests set Server and AppSession before creating a
 * fresh ConnectionManager, and the main looper is pumped so that posted results run.
 */
package com.ixritec.machtalk.socket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.Message;

import com.ixritec.machtalk.bean.export.User;
import com.ixritec.machtalk.service.BroadcastHandler;
import com.ixritec.machtalk.socket.message.CommandMessage;
import com.ixritec.machtalk.socket.result.LoginResult;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.AppUtils;
import com.ixritec.machtalk.util.Server;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

/**
 * Frames built by AppUtils.buildPacket, read back by ConnectionManager on its login connection.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerFrameTest {

    /**
     * Filled on the main looper by the handler below; the tests poll it.
     */
    private final List<LoginResult> results = new ArrayList<>();

    /**
     * Keeps only messages whose what is 10001 and whose bundle holds a LoginResult under
     * "message".
     */
    private final BroadcastHandler handler = new BroadcastHandler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 10001) {
                // Without this class loader the Bundle cannot unparcel LoginResult.
                msg.getData().setClassLoader(LoginResult.class.getClassLoader());
                Object r = msg.getData().getParcelable("message");
                if (r instanceof LoginResult) {
                    results.add((LoginResult) r);
                }
            }
        }
    };

    /**
     * Unregisters the handler and pauses the loop before releasing the singleton, so the next test
     * starts on a new instance.
     */
    @After
    public void tearDown() {
        handler.removeHandler(handler);
        ConnectionManager.getInstance().pauseLoop();
        ConnectionManager.releaseInstance();
    }

    @Test
    public void loginReplyIsReadAndBadFramesAreDropped() throws Exception {
        // This 32-character hex digest is both the login credential and the AES key for frame
        // bodies.
        String key = AppUtils.digestHex("secret", 32);
        assertEquals(32, key.length());
        // Port 0 picks a free port; the backlog of 1 is enough for the single login connection.
        ServerSocket server = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"));
        // Login goes to this socket; the HTTP address on port 1 is never used here.
        Server.resetServer("http://127.0.0.1:1", "127.0.0.1", server.getLocalPort());
        AppSession.context = RuntimeEnvironment.getApplication();
        handler.addHandler(handler);

        // Released first so that getInstance builds a manager that reads the Server settings just
        // set.
        ConnectionManager.releaseInstance();
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.start();
        cm.login(new User("13800000000", key), 10000);

        server.setSoTimeout(10000);
        Socket s = server.accept();
        DataInputStream in = new DataInputStream(s.getInputStream());
        // The header is 7 bytes; byte 3 gives the iv length and bytes 5 and 6 the body length.
        byte[] head = new byte[7];
        in.readFully(head);
        assertEquals(0x09, head[2]);
        byte[] iv = new byte[head[3] & 0xff];
        in.readFully(iv);
        // The iv's first 3 bytes are skipped; the rest is the login name.
        assertEquals("13800000000", new String(iv, 3, iv.length - 3));
        // The body length is big-endian: for example, head[5]=0x01 and head[6]=0x20 give 288.
        byte[] body = new byte[((head[5] & 0xff) << 8) | (head[6] & 0xff)];
        in.readFully(body);
        byte[] plain = AppUtils.decryptAes(body, key);
        assertEquals(11, plain[2]); // login name length after the 2 sequence bytes

        OutputStream out = s.getOutputStream();
        byte[] badSum = reply(40, key);
        // Changing byte 4 of the built frame is enough for it to be rejected.
        badSum[4]++;
        out.write(badSum);               // checksum wrong: dropped, its sequence is the first seen
        out.write(reply(45, key));       // sequence jumps by 5: dropped
        out.write(reply(41, AppUtils.digestHex("other", 32))); // other key: dropped
        // Gives all three bad frames time to be read and discarded before the count is checked.
        pump(1500);
        assertEquals(0, results.size());

        out.write(reply(41, key));       // next sequence, right key and checksum: read
        // Polls for up to 100 rounds of 100 ms, stopping at the first result.
        for (int i = 0; i < 100 && results.isEmpty(); i++) {
            pump(100);
        }
        assertTrue(!results.isEmpty());
        LoginResult r = results.get(0);
        assertEquals(0, r.getResultCode());
        assertEquals(1007, r.getMessageCode());
        // The refresh token comes from bytes 34 to 65 of the reply data, the run of 'u'.
        assertEquals(repeat('u'), r.getRefreshToken());
        // The API key from bytes 66 to 97, the run of 'k', is stored on the session user.
        assertEquals(repeat('k'), AppSession.user.getAPIkey());
        s.close();
        server.close();
    }

    @Test
    public void aCommandLargerThanTheSocketBufferReachesTheDeviceOnceAndWhole() throws Exception {
        ServerSocket device = new ServerSocket();
        // Set before bind so the small buffer applies; a 16 MiB line cannot fit, which forces
        // partial writes.
        device.setReceiveBufferSize(4096);
        device.bind(new java.net.InetSocketAddress("127.0.0.1", 0), 1);
        // Login points at port 1, so only the device connection is used.
        Server.resetServer("http://127.0.0.1:1", "127.0.0.1", 1);
        AppSession.context = RuntimeEnvironment.getApplication();
        // Set directly because this test never logs in.
        AppSession.user = new User("13800000000", AppUtils.digestHex("secret", 32));

        ConnectionManager.releaseInstance();
        ConnectionManager cm = ConnectionManager.getInstance();
        cm.start();
        cm.addConnectRequest("dev1", "127.0.0.1", device.getLocalPort(), true); // a device on the text protocol
        device.setSoTimeout(10000);
        Socket s = device.accept();
        // Waits up to 100 rounds of 50 ms for the manager to mark the device connected.
        for (int i = 0; i < 100 && !cm.isConnected("dev1"); i++) {
            pump(50);
        }
        StringBuilder big = new StringBuilder();
        // Whole 16-character blocks: 1,048,576 appends give exactly 16 * 1024 * 1024 characters.
        while (big.length() < 16 * 1024 * 1024) {
            big.append("0123456789abcdef");
        }
        String payload = "{\"to\":\"dev1\",\"cmd\":\"set\",\"mid\":\"m1\",\"data\":\"" + big + "\"}";
        cm.enqueueMessage(new CommandMessage(payload));
        pump(1500);                      // the device reads nothing yet: the socket takes only part of the line

        s.setSoTimeout(20000);
        java.io.BufferedReader in = new java.io.BufferedReader(new java.io.InputStreamReader(s.getInputStream(), "UTF-8"));
        // One readLine equal to the payload shows no truncation; a duplicated write would not
        // produce a single equal line.
        assertTrue("the device gets the command once and whole", payload.equals(in.readLine()));
        s.close();
        device.close();
    }

    /** A login reply (type 0x0B) whose iv and payload both carry the code. */
    private static byte[] reply(int code, String key) {
        // Layout: bytes 0 and 1 hold the code big-endian, then three 32-byte fields ('t', 'u',
        // 'k'), then bytes 127,0,0,1 at 98 to 101 and a big-endian port at 102 and 103.
        byte[] data = new byte[104];
        data[0] = (byte) (code >> 8);
        data[1] = (byte) code;
        System.arraycopy(repeat('t').getBytes(), 0, data, 2, 32);
        System.arraycopy(repeat('u').getBytes(), 0, data, 34, 32);
        System.arraycopy(repeat('k').getBytes(), 0, data, 66, 32);
        data[98] = 127;
        data[101] = 1;
        data[102] = 0;
        data[103] = 1; // long server port 1: nothing listens there
        // The iv is the two code bytes, so code 41 gives iv {0, 41}, the same as data[0] and
        // data[1].
        return AppUtils.buildPacket((byte) 0x0B, 0, data, new byte[]{data[0], data[1]}, key);
    }

    /**
     * Exactly 32 characters, matching each fixed field in the reply data.
     */
    private static String repeat(char c) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Idles the main looper every 20 ms for the given time, then once more, so posts that arrive
     * near the end still run.
     */
    private static void pump(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
