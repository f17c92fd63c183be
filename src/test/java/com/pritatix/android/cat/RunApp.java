package com.pritatix.android.cat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user would, with Robolectric as the host device: opens the launcher
 * SplashScreen, lets it go on to the screen it starts, opens that screen, lets its background work
 * finish and prints the screen's name and the texts it shows. Not a test; run it with
 * mvn -B test -Dtest=RunApp [-Dlaunches=N]: N launches in one device state (default 1). It starts
 * the stand-in server of stubs/ when nothing answers on localhost:8765.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        Process server = StubServer.answers() ? null : StubServer.start();
        try {
            int launches = Integer.getInteger("launches", 1);
            for (int i = 1; i <= launches; i++) {
                Activity splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
                Intent next = null;
                for (int waited = 0; next == null && waited < 10000; waited += 100) {
                    settle(100);
                    next = shadowOf(splash).getNextStartedActivity();
                }
                if (next == null) {
                    System.out.println("launch " + i + ": the splash screen opened nothing");
                    continue;
                }
                Class<? extends Activity> screenClass =
                        Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                int toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size();
                Activity screen = Robolectric.buildActivity(screenClass, next).setup().get();
                settle(3000);
                System.out.println("launch " + i + ": " + screenClass.getSimpleName());
                print(screen.getWindow().getDecorView());
                if (shadowOf(RuntimeEnvironment.getApplication()).getShownToasts().size() > toasts) {
                    System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
                }
            }
        } finally {
            if (server != null) {
                StubServer.stop(server);
            }
        }
    }

    /** Lets the device run for this long: background threads, and the main thread's queue. */
    static void settle(long millis) throws InterruptedException {
        for (long done = 0; done < millis; done += 50) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void print(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
