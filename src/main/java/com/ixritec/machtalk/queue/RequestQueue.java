/*
 * Singleton worker thread that sends queued device-search requests through ServerRequestManager
 * one per tick, in first-in first-out order. The constructor sets intervalMs to 100. When a tick
 * finds the queue empty, the instance marks itself stopped, clears the singleton if it still holds
 * it, and then pauses and interrupts itself. enqueue on a stopped instance forwards to
 * getInstance, which creates a new instance that starts its own thread.
 */
package com.ixritec.machtalk.queue;

import com.ixritec.machtalk.http.ServerRequestManager;
import com.ixritec.machtalk.http.core.ICallback;
import com.ixritec.machtalk.service.PeriodicThread;

import java.util.ArrayList;

public class RequestQueue extends PeriodicThread {
    private static RequestQueue instance;
    private ArrayList<PendingRequest> pending = new ArrayList<PendingRequest>();
    // Guarded by pending; once set, this instance accepts no more requests.
    private boolean stopped;

    private RequestQueue() {
        intervalMs = 100;
    }

    public static synchronized RequestQueue getInstance() {
        if (instance == null) {
            instance = new RequestQueue();
        }
        return instance;
    }

    @Override
    protected void tick() throws InterruptedException {
        boolean hasTask = false;
        // The head is taken and sent while the pending lock is held, so enqueue calls wait until
        // searchDevices returns.
        synchronized (pending) {
            if (pending.size() > 0) {
                hasTask = true;
                String srvUrl = pending.get(0).getPath();
                ICallback cb = pending.get(0).getCallback();
                pending.remove(0);
                ServerRequestManager.getInstance().searchDevices(srvUrl, cb);
            } else {
                // stopped is set under the same lock as the empty check, so no request can be
                // added to a queue that has just decided to stop.
                stopped = true;
                // The class lock is the one getInstance synchronizes on. The check clears the
                // singleton only if a newer instance has not replaced it.
                synchronized (RequestQueue.class) {
                    if (instance == this) {
                        instance = null;
                    }
                }
            }
        }
        if (!hasTask) {
            pauseLoop();
            interrupt();
        }
    }

    public void enqueue(String srvUrl, ICallback cb) {
        synchronized (pending) {
            if (!stopped) {
                pending.add(new PendingRequest(srvUrl, cb));
                ensureRunning();
                return;
            }
        }
        // A stopped instance hands the request to the current singleton, creating one if needed. A
        // fresh instance is not stopped, so the forwarding ends there.
        getInstance().enqueue(srvUrl, cb);
    }

    private void ensureRunning() {
        // A Thread can be started only once. This is reached only while the instance is not
        // stopped, and a stopped instance forwards requests instead.
        if (!isAlive())
            start();
    }

    class PendingRequest {
        private String path;
        private ICallback callback;

        public PendingRequest(String path, ICallback callback) {
            this.path = path;
            this.callback = callback;
        }

        public String getPath() {
            return path;
        }

        public ICallback getCallback() {
            return callback;
        }
    }
}
