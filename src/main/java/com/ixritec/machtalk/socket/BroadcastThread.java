package com.ixritec.machtalk.socket;

import com.ixritec.machtalk.socket.message.control.LanSearchMessage;
import com.ixritec.machtalk.util.AppSession;
import com.ixritec.machtalk.util.Logger;
import com.ixritec.machtalk.util.NetworkUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.json.JSONObject;

public class BroadcastThread extends Thread {
	private static final String TAG = BroadcastThread.class.getSimpleName();

	public static final int BROADCAST_PORT = 7680;
	private static final int CONFIG_PORT = 7682;

	public BroadcastThread() {
		setName("Broadcast");
	}

	@Override
	public void run() {
		// With no network neither search runs and the thread ends at once.
		if (NetworkUtil.isNetworkAvailable(AppSession.context)) {
			runBinaryBroadcast();
			runJsonBroadcast();
		}
	}

	private void runBinaryBroadcast() {
		byte[] byteData;
		DatagramSocket datagramSocket = null;
		try {
			Logger.debug(TAG, "发送广播包");
			datagramSocket = new DatagramSocket();
			// This timeout is the only way out of the endless receive loop below: the timeout
			// exception reaches the outer catch and the finally closes the socket.
			datagramSocket.setSoTimeout(2000);
			LanSearchMessage message = new LanSearchMessage();
			byteData = message.encode(null);
			DatagramPacket packet = new DatagramPacket(byteData,
					byteData.length, InetAddress.getByName("255.255.255.255"),
					BROADCAST_PORT);
			// The loop body runs once, so the binary request goes out a single time, followed by a
			// 200 ms pause.
			for (int i = 0; i < 1; i++) {
				datagramSocket.send(packet);
				Thread.sleep(200);
			}
			// The 512-byte buffer is reused for every reply, and longer datagrams are truncated to
			// it.
			byte[] buffer = new byte[512];
			int mesLen;
			while (true) {
				DatagramPacket rePacket = new DatagramPacket(buffer,
						buffer.length);
				datagramSocket.receive(rePacket);
				String senderAddress = rePacket.getAddress().getHostAddress();
				message.setLocalAuthKey(senderAddress);
				// The first two bytes must be -86 and -69 (0xAA, 0xBB as signed bytes), otherwise
				// the reply is logged and skipped.
				if ((buffer[0] == -86) && (buffer[1] == -69)) {
					// Byte 2 must be 11; byte 3 then gives the payload length, 0 to 255 after
					// masking.
					mesLen = buffer[2] & 0xFF;
					if (mesLen != 11) {
						Logger.error(TAG, "广播命令码错误.");
						continue;
					} else {
						mesLen = buffer[3] & 0xFF;
					}
					// Byte 4 must equal the low 8 bits of the unsigned sum of the payload bytes:
					// for payload 0x10, 0xF5 the sum is 0x105, so byte 4 must be 0x05.
					int protocolVersion = buffer[4] & 0xFF;
					byte[] middleArray = new byte[mesLen];
					// The payload starts at offset 7. A length above 505 reads past the buffer,
					// throws, and ends the whole search.
					System.arraycopy(buffer, 7, middleArray, 0, mesLen);
					int checkSum = 0;
					for (byte b : middleArray) {
						checkSum += b & 0xFF;
					}
					if ((checkSum & 0xFF) != protocolVersion) {
						Logger.error(TAG,
								"广播包数据校验和错误" + (checkSum & 0xFF) + "  "
										+ protocolVersion);
						continue;
					}
					try {
						// A failure is logged per reply so one bad reply does not stop the loop.
						message.handle(middleArray, null);
					} catch (Exception e) {
						Logger.error(TAG, "Failed to handle device reply: " + e);
					}
				} else {
					Logger.error(TAG, "广播包数据头错误.");
					continue;
				}
			}
		} catch (Exception e) {
			// DO NOTHING
		} finally {
			if (datagramSocket != null)
				datagramSocket.close();
		}
	}

	private void runJsonBroadcast() {
		DatagramSocket socket = null;
		try {
			socket = new DatagramSocket();
			socket.setSoTimeout(2000);
			LanSearchMessage message = new LanSearchMessage();
			DatagramPacket packet = new DatagramPacket(
					message.buildGetLanDevRequest(),
					message.buildGetLanDevRequest().length,
					InetAddress.getByName("255.255.255.255"), CONFIG_PORT);
			// The JSON request is sent three times, 200 ms apart.
			for (int i = 0; i < 3; i++) {
				socket.send(packet);
				Thread.sleep(200);
			}
			byte[] buffer = new byte[512];
			while (true) {
				DatagramPacket rePacket = new DatagramPacket(buffer,
						buffer.length);
				socket.receive(rePacket);
				String senderAddress = rePacket.getAddress().getHostAddress();
				message.setLocalAuthKey(senderAddress);
				// Only the received length is decoded, with the platform default charset, because
				// the shared buffer may still hold bytes from an earlier, longer reply.
				String senderContent = new String(rePacket.getData(), 0,
						rePacket.getLength());
				try {
					// A reply that is not JSON throws here, is logged, and the loop goes on.
					JSONObject content = new JSONObject(senderContent);
					message.handleLanDevInfo(content);
				} catch (Exception e) {
					Logger.error(TAG, "Failed to handle device reply: " + e);
				}
			}
		} catch (Exception e) {
		} finally {
			if (socket != null)
				socket.close();
		}
	}
}
