/*
 * Stand-in for the Baidu location SDK's LocationClient (com.baidu.location), which Maven Central does not serve.
 * This machine has no positioning service, so the location is given to it: LocationClient.setLocation(...)
 * or the system property "baidu.location" = "latitude,longitude,district". A started client reports the
 * location to its listeners on the main thread once at start and again each time a new location is given;
 * with none given it reports TypeServerError.
 */
package com.baidu.location;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private static final List<LocationClient> startedClients = new ArrayList<>();
    private static BDLocation givenLocation;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private volatile boolean started;

    public LocationClient(Context context) {
        this.context = context;
    }

    /** Gives the location that clients report; started clients report it at once. */
    public static void setLocation(double latitude, double longitude, String district) {
        List<LocationClient> clients;
        synchronized (LocationClient.class) {
            givenLocation = new BDLocation(BDLocation.TypeNetWorkLocation, latitude, longitude, new Address(district));
            clients = new ArrayList<>(startedClients);
        }
        for (LocationClient client : clients) {
            client.report();
        }
    }

    /** Takes the given location back: clients report TypeServerError again. */
    public static synchronized void clearLocation() {
        givenLocation = null;
    }

    private static synchronized BDLocation currentLocation() {
        if (givenLocation != null) {
            return givenLocation;
        }
        String property = System.getProperty("baidu.location");
        if (property != null) {
            String[] parts = property.split(",", 3);
            try {
                return new BDLocation(BDLocation.TypeNetWorkLocation, Double.parseDouble(parts[0].trim()),
                        Double.parseDouble(parts[1].trim()), new Address(parts.length > 2 ? parts[2].trim() : null));
            } catch (RuntimeException e) {
                // not "latitude,longitude[,district]": no fix
            }
        }
        return new BDLocation(BDLocation.TypeServerError, Double.MIN_VALUE, Double.MIN_VALUE, null);
    }

    public synchronized void registerLocationListener(BDAbstractLocationListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void unRegisterLocationListener(BDAbstractLocationListener listener) {
        listeners.remove(listener);
    }

    public void start() {
        synchronized (LocationClient.class) {
            if (started) {
                return;
            }
            started = true;
            startedClients.add(this);
        }
        report();
    }

    public void stop() {
        synchronized (LocationClient.class) {
            started = false;
            startedClients.remove(this);
        }
    }

    public boolean isStarted() {
        return started;
    }

    private void report() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!started) {
                    return;
                }
                BDLocation location = currentLocation();
                List<BDAbstractLocationListener> current;
                synchronized (LocationClient.this) {
                    current = new ArrayList<>(listeners);
                }
                for (BDAbstractLocationListener listener : current) {
                    listener.onReceiveLocation(location);
                }
            }
        });
    }
}
