/*
 * Robolectric tests drive WelcomeApp through activation against a StubServer process and check the
 * key store and which view areas end up visible. Each test builds the activity and then polls with
 * waitUntilShown until the success or error area appears. The stored keys are then read back
 * through a fresh KeyStore.
 */
package com.pritatix.android.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.view.View;

import com.prirelix.android.token.KeyStore;
import com.prirelix.android.token.OtpKey;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class WelcomeAppTest {
    /**
     * Stays null in tests that never start the stub, so stopServer stops only a server that was
     * actually started.
     */
    Process server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            StubServer.stop(server);
        }
    }

    static void waitUntilShown(View area) throws Exception {
        // Polls in 100 ms steps for at most 5000 ms; on timeout it returns quietly and the
        // caller's assertions report the failure.
        for (int waited = 0; area.getVisibility() != View.VISIBLE && waited < 5000; waited += 100) {
            RunApp.settle(100);
        }
    }

    @Test
    public void activationStoresTheKeyAndShowsItsSerial() throws Exception {
        server = StubServer.start();
        WelcomeApp welcome = Robolectric.buildActivity(WelcomeApp.class).setup().get();
        waitUntilShown(welcome.initSuccessArea);

        List keys = new KeyStore(welcome, new DbErrorHandler(welcome)).getAllKeys(OtpConfig.getInstance());
        assertEquals(1, keys.size());
        OtpKey key = (OtpKey) keys.get(0);
        // The shown serial must be digits only and must match the stored key's name.
        assertTrue(welcome.snText.getText().toString().matches("\\d+"));
        assertEquals(welcome.snText.getText().toString(), key.getName(null));
        assertEquals(16, key.getKeyBytes().length);
        assertEquals(View.VISIBLE, welcome.initSuccessButtonArea.getVisibility());
        assertEquals(View.GONE, welcome.errorArea.getVisibility());
    }

    @Test
    public void keyThatCannotBeStoredShowsTheError() throws Exception {
        server = StubServer.start();
        DbErrorHandler errors = new DbErrorHandler(RuntimeEnvironment.getApplication());
        // Runs first so the keystore.dat file and its keys table exist, because openDatabase with
        // flags 0 opens read-write without creating anything.
        new KeyStore(RuntimeEnvironment.getApplication(), errors).getAllKeys(OtpConfig.getInstance());
        SQLiteDatabase db = SQLiteDatabase.openDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("keystore.dat").getPath(), null, 0);
        // The trigger aborts every insert into keys, so activation reaches the server but cannot
        // save the key.
        db.execSQL("CREATE TRIGGER disk_full BEFORE INSERT ON keys BEGIN SELECT RAISE(ABORT, 'disk is full'); END");
        db.close();

        WelcomeApp welcome = Robolectric.buildActivity(WelcomeApp.class).setup().get();
        waitUntilShown(welcome.errorArea);
        assertEquals(welcome.getString(R.string.activation_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(welcome.dialog.isShowing());
    }

    @Test
    public void noServerShowsTheMappedErrorAndReactivateRunsAgain() throws Exception {
        // Confirms nothing answers yet, so the activation below fails the way it does when no
        // server is reachable.
        assertFalse(StubServer.answers());
        WelcomeApp welcome = Robolectric.buildActivity(WelcomeApp.class).setup().get();
        waitUntilShown(welcome.errorArea);

        String[] shown = welcome.getResources().getStringArray(R.array.display_msg_array);
        assertEquals(shown[1], ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, welcome.reactivateArea.getVisibility());
        assertEquals(View.GONE, welcome.initSuccessArea.getVisibility());

        // Starts the server only after the failure, so the reactivate click can succeed on the
        // second run.
        server = StubServer.start();
        welcome.reactivateButton.performClick();
        waitUntilShown(welcome.initSuccessArea);
        assertEquals(View.GONE, welcome.errorArea.getVisibility());
        assertEquals(1, new KeyStore(welcome, new DbErrorHandler(welcome)).getAllKeys(OtpConfig.getInstance()).size());
    }
}
