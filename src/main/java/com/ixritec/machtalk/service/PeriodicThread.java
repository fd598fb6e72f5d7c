/*
 * Calls tick every intervalMs milliseconds, 500 by default, until pauseLoop clears the volatile
 * running flag; any exception, including interruption, is printed and the loop goes on.
 */
package com.ixritec.machtalk.service;

public class PeriodicThread extends Thread {
	
	private final static String logTag = PeriodicThread.class.getSimpleName();
	protected volatile boolean running = true;
	protected int intervalMs = 500;
	
	public void pauseLoop() {
		running = false;
	}
	
	public void resumeLoop() {
		running = true;
	}
	
	protected void tick() throws InterruptedException {		
	}
	
	@Override
	public void run() {
		// The flag is checked only between sleeps, and once run returns, resumeLoop sets it
		// without restarting the loop.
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
