/*
 * Thread that sleeps intervalMs, 500 by default, and then calls the overridable tick, repeating
 * until stopLoop clears running. Exceptions, interrupts included, are printed and the loop
 * continues.
 */
package com.garrevan.base.core;

public class LoopThread extends Thread {
	protected volatile boolean running = true;
	protected int intervalMs = 500;
	private static final String TAG = LoopThread.class.getSimpleName();

	public void stopLoop() {
		running = false;
	}
	
	public void start2() {
		running = true;
	}

	protected void tick() throws InterruptedException {

	}

	@Override
	public void run() {
		while (running) {
			try {
				Thread.sleep(intervalMs);
				tick();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
