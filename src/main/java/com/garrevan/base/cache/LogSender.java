/*
 * Sends queued log strings over TCP to host on port 12345 from a loop thread. Each tick either
 * connects or sends the head of the queue. A message is removed only after a clean write, so after
 * an error it is resent once a new connection is made.
 */
package com.garrevan.base.cache;

import com.garrevan.base.core.LoopThread;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class LogSender extends LoopThread {
	private static LogSender instance = null;
	private static PrintWriter writer = null;
	private final List<String> queue = new ArrayList<String>();
	private String host = null;

	private LogSender() {
		// intervalMs is inherited from LoopThread and sets the pause between ticks.
		intervalMs = 50;
	}

	public static LogSender getInstance() {
		if (instance == null)
			instance = new LogSender();
		return instance;
	}

	public void setHost(String host) {
		this.host = host;
		this.start();
	}

	@Override
	protected void tick() throws InterruptedException {
		if (writer == null) {
			try {
				// A failed connection leaves writer null, so the next tick tries again.
				writer = new PrintWriter(new Socket(host, 12345)
						.getOutputStream());
			} catch (IOException e) {//未连接上服务器，不进行任何处理
				e.printStackTrace();
			}
		} else {
			String msg = null;
			synchronized (queue) {
				if (queue.size() > 0)
					msg = queue.get(0);
			}
			if (msg != null) {
				writer.write(msg);
				writer.flush();
				// checkError reports a failed write. The writer is dropped to force a reconnect,
				// and the message stays queued.
				if (writer.checkError()) {
					writer.close();
					writer = null;
				} else {
					synchronized (queue) {
						queue.remove(0);
					}
				}
			}
		}
	}

	public void enqueue(String msg) {
		synchronized (queue) {
			queue.add(msg);
		}
	}

}
