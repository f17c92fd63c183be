/*
 * Checks where the splash screen leads within one device state: the guide on the first launch,
 * WelcomeApp on the second, and ShowOTP once a key is stored. Also checks that the guide's pager
 * opens on the first of its three pages.
 */
package com.pritatix.android.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.prirelix.android.token.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Launches the app, cuts the splash short with a touch and names the screen it opens. */
    static String launch() throws Exception {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        // A touch at (100, 500) cuts the splash's wait short, so one second of polling is enough.
        splash.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 500, 0));
        Intent next = null;
        for (int waited = 0; next == null && waited < 1000; waited += 100) {
            RunApp.settle(100);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // Gives the splash time to finish after it starts the next screen.
        RunApp.settle(200);
        assertTrue(splash.isFinishing());
        return next.getComponent().getClassName();
    }

    @Test
    public void firstLaunchGuidesThenActivatesThenShowsTheOtp() throws Exception {
        assertEquals(GuidingScreen.class.getName(), launch());
        assertEquals(WelcomeApp.class.getName(), launch());

        // Created but not started, this splash serves only as a Context for the key store.
        SplashScreen context = Robolectric.buildActivity(SplashScreen.class).get();
        new KeyStore(context, new DbErrorHandler(context)).insertKey(OtpConfig.getInstance(), "42", new byte[] { 1, 2, 3 });
        assertEquals(ShowOTP.class.getName(), launch());
    }

    @Test
    public void guideShowsItsFirstPage() {
        GuidingScreen guide = Robolectric.buildActivity(GuidingScreen.class).setup().get();
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);

        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(0, pager.getCurrentItem());
        boolean firstPageShown = false;
        // The pager also holds neighbouring pages, so the first page is found by its text and by
        // its left edge at 0.
        for (int i = 0; i < pager.getChildCount(); i++) {
            TextView page = (TextView) pager.getChildAt(i);
            firstPageShown |= page.getText().toString().equals(guide.getString(R.string.guide_1)) && page.getLeft() == 0;
        }
        assertTrue(firstPageShown);
    }
}
