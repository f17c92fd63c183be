package com.pritatix.android.cat;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.MotionEvent;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.ServerTimeOffset;

public class SplashScreen extends Activity {

	@Override 
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.splash);
		OtpConfig.loadFromResources(this);

		// The thread to show splash screen
		Thread splashThread = new Thread() {

			@Override
			public void run() {
				try {
					int waited = 0;
					// Splash screen pause time
					while (splashActive && waited < splashDuration) {
						sleep(100);
						if(splashActive) {
							waited += 100;
						}
					}
				} catch(InterruptedException e) {
					// Do nothing
				} finally {
					// Runs whether the wait finished, was cut short by a touch or was interrupted,
					// so the next screen is always opened.
					proceed();
				}
			}
		};
		splashDuration = getResources().getInteger(R.integer.splash_screen_time);
		
		// With a zero or negative duration the next screen opens at once and the thread is not started.
		if (splashDuration <= 0) {
            proceed();
		} else {
			splashThread.start();
		}
	}

	boolean splashActive = true;
	int splashDuration;

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if(evt.getAction() == MotionEvent.ACTION_DOWN) {
			splashActive = false;
			return true;
		}
		return super.onTouchEvent(evt);
	}

	/**
	 * Start the next activity and close this one
	 */
	void proceed() {
	    String storedVersion = ServerTimeOffset.getStoredVersion(this);
        String currVersion;
        try {
            PackageInfo pi = getPackageManager().getPackageInfo(this.getPackageName(), 0);
            currVersion = pi.versionName;
            // The current version is stored before comparing, so the guiding screen appears only
            // on the first launch after the stored version changes.
            ServerTimeOffset.storeVersion(this, currVersion);
            
            KeyStore kstore = new KeyStore(
                    SplashScreen.this, new DbErrorHandler(this));
            
            // equalsIgnoreCase returns false when storedVersion is null, so a launch with no
            // stored version goes to the guiding screen.
            if (currVersion.equalsIgnoreCase(storedVersion))
            {
                int keycount = kstore.getAllKeys(OtpConfig.getInstance()).size();
                // No stored keys means the token is not activated yet, so activation comes first.
                if (keycount == 0) {
                    // show initialization view here.
                    startActivity(new Intent(this, WelcomeApp.class));
                } else {
                    startActivity(new Intent(this, ShowOTP.class));
                }
            } else {
                // show guiding screen
                startActivity(new Intent(this, GuidingScreen.class));
            }

        } catch (PackageManager.NameNotFoundException e) {
        }

		// Reached even when the package lookup fails, in which case no activity is started and the
		// splash simply closes.
		finish();
	}
}
