package com.garrevan.garrevan.start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = StandInApp.class)
public class StartProbeTest {
    @Test
    public void probe() {
        Thread dog = new Thread(() -> {
            try { Thread.sleep(40000); } catch (InterruptedException e) { return; }
            try (java.io.PrintWriter w = new java.io.PrintWriter("/tmp/i8-dump.txt")) {
                for (java.util.Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
                    w.println(e.getKey().getName());
                    for (StackTraceElement el : e.getValue()) w.println("   " + el);
                }
            } catch (Exception e) { }
        });
        dog.setDaemon(true);
        dog.start();
        AppHost host = new AppHost(true);
        host.launch();
        host.run(5000);
        System.out.println("TOP1 " + AppHost.screen(host.top()));
        host.top().findViewById(com.garrevan.baseapp.R.id.btn_enter).performClick();
        host.run(5000);
        System.out.println("TOP2 " + AppHost.screen(host.top()));
    }
}
