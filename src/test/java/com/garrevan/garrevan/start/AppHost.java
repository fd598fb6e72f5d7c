package com.garrevan.garrevan.start;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Android's part for the app under Robolectric: starts the activity each intent resolves to
 * through the manifest, keeps the back stack and its lifecycles, and runs the main looper.
 * Optionally prints each screen reached (activity and the texts it shows).
 */
public final class AppHost {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final boolean print;
    private String lastScreen;

    public AppHost(boolean print) {
        this.print = print;
    }

    /** Starts the launcher activity, as the home screen does: storage mounted, the permissions allowed. */
    public Activity launch() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowChoreographer.setPaused(true);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName()).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        start(intent);
        return top();
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    /** Runs the main looper (and the clock) for ms milliseconds, following the app's intents. */
    public Activity run(long ms) {
        for (long t = 0; t <= ms; t += 100) {
            step(100);
        }
        return top();
    }

    /** Runs until done, at most 20 s of real time; the clock moves with it. */
    public Activity await(BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 20000;
        step(0);
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " on " + (top() == null ? null : screen(top())) + ", last toast: "
                        + ShadowToast.getTextOfLatestToast());
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            step(20);
        }
        return top();
    }

    /** Waits for the given screen on top. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T awaitScreen(Class<T> cls) {
        return (T) await(() -> cls.isInstance(top()), cls.getSimpleName());
    }

    private void step(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        for (boolean changed = true; changed; ) {
            changed = false;
            Intent next;
            while ((next = shadowOf(app).getNextStartedActivity()) != null) {
                start(next);
                changed = true;
            }
            for (int i = stack.size() - 1; i >= 0; i--) {
                ActivityController<? extends Activity> c = stack.get(i);
                if (c.get().isFinishing()) {
                    boolean wasTop = i == stack.size() - 1;
                    stack.remove(i);
                    if (wasTop) {
                        c.pause();
                        if (!stack.isEmpty()) {
                            stack.get(stack.size() - 1).restart().resume();
                        }
                    }
                    c.stop().destroy();
                    changed = true;
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        show();
    }

    /** Starts the activity the intent resolves to, over the current one. */
    @SuppressWarnings("unchecked")
    public void start(Intent intent) {
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        if (info == null) {
            if (print) {
                System.out.println("(no screen for " + intent + ")");
            }
            return;
        }
        Class<? extends Activity> cls;
        try {
            cls = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0) {
            for (ActivityController<? extends Activity> c : stack) {
                c.get().finish();
            }
        }
        ActivityController<? extends Activity> previous = stack.isEmpty() ? null : stack.get(stack.size() - 1);
        if (previous != null && !previous.get().isFinishing()) {
            previous.pause();
        }
        stack.add(Robolectric.buildActivity(cls, intent).setup());
        if (previous != null && !previous.get().isFinishing()) {
            previous.stop();
        }
    }

    private void show() {
        Activity top = top();
        if (top == null || !print) {
            return;
        }
        String screen = screen(top);
        if (!screen.equals(lastScreen) && !texts(top).isEmpty()) {
            lastScreen = screen;
            System.out.println(screen);
        }
    }

    /** The back key, as the system hands it to the top screen. */
    public void back() {
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        step(0);
    }

    /** Types into the top screen's text field. */
    public void type(int id, String text) {
        ((TextView) top().findViewById(id)).setText(text);
    }

    /** Taps the view once the top screen shows it. */
    public void click(int id) {
        await(() -> top().findViewById(id) != null && top().findViewById(id).isShown(), "view to tap");
        top().findViewById(id).performClick();
        step(0);
    }

    /** The activity's class and the texts shown on screen. */
    public static String screen(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        return activity.getClass().getSimpleName() + " " + texts;
    }

    /** The texts shown on screen, in layout order. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getTransformationMethod() == null ? textView.getText()
                    : textView.getTransformationMethod().getTransformation(textView.getText(), textView);
            if (text != null && text.toString().trim().length() > 0) {
                out.add(text.toString().trim());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), out);
            }
        }
    }
}
