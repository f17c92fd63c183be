/*
 * Drives the update flow from ShowOTP's check-update button against the stub server, which is
 * started with the version to offer and the file to serve. The helpers accept the offer dialog and
 * wait for the progress dialog's download. The tests cover opening the download, a file name
 * without an extension, cancelling a large download, and the answer when the offered version is
 * the current one.
 */
package com.pritatix.android.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.prirelix.android.token.AppUpdateBase;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    Process server;
    ShowOTP screen;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            StubServer.stop(server);
        }
    }

    /** Starts the stand-in offering this update, asks for updates and takes the offer. */
    UpdateProgressDialog acceptOffer(String version, File update) throws Exception {
        // The server offers this version and serves this file's bytes.
        server = StubServer.start(version, update.getPath());
        screen = Robolectric.buildActivity(ShowOTP.class).setup().get();
        screen.findViewById(R.id.btn_check_update).performClick();
        AlertDialog offer = null;
        // The offer comes from a background check, so the latest alert dialog is polled for up to
        // five seconds.
        for (int waited = 0; offer == null && waited < 5000; waited += 100) {
            RunApp.settle(100);
            offer = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Version " + version + " is out.", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle(100);
        // Accepting the offer opens an UpdateProgressDialog as the newest dialog.
        return (UpdateProgressDialog) ShadowDialog.getLatestDialog();
    }

    /** Offers an update holding "new app" in this file, takes it and checks that the download completes. */
    UpdateProgressDialog downloadCompletes(String version, File update) throws Exception {
        Files.write(update.toPath(), "new app".getBytes("UTF-8"));
        UpdateProgressDialog progress = acceptOffer(version, update);
        // Waits while the dialog's downloading flag stays set, for up to five seconds.
        for (int waited = 0; progress.downloading && waited < 5000; waited += 100) {
            RunApp.settle(100);
        }
        assertEquals(screen.getString(R.string.download_complete), progress.statusText.getText().toString());
        return progress;
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndOpened() throws Exception {
        UpdateProgressDialog progress = downloadCompletes("9.1", new File("target/cat-9.1.apk"));
        // After the download completes, the action button opens it: an ACTION_VIEW with the APK
        // type, on a file holding the served bytes.
        progress.actionButton.performClick();
        RunApp.settle(100);

        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("new app", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void updateWithoutADotInItsNameIsDownloaded() throws Exception {
        // The file name catupdate has no extension.
        downloadCompletes("9.3", new File("target/catupdate"));
    }

    @Test
    public void cancelledDownloadOpensNothing() throws Exception {
        File update = new File("target/cat-9.2.apk");
        // Twenty million zero bytes keep the download running when the action button is pressed,
        // so that press cancels it.
        Files.write(update.toPath(), new byte[20000000]);
        UpdateProgressDialog progress = acceptOffer("9.2", update);
        progress.actionButton.performClick();
        RunApp.settle(3000);

        assertFalse(progress.isShowing());
        assertNull(shadowOf(screen).getNextStartedActivity());
    }

    @Test
    public void sameVersionSaysItIsTheLatest() throws Exception {
        // When 1.0 is offered, the app answers with the latest-version toast; no file is given.
        server = StubServer.start("1.0");
        screen = Robolectric.buildActivity(ShowOTP.class).setup().get();

        screen.findViewById(R.id.btn_check_update).performClick();
        for (int waited = 0; ShadowToast.getTextOfLatestToast() == null && waited < 5000; waited += 100) {
            RunApp.settle(100);
        }
        assertEquals(screen.getString(R.string.latest_version_already), ShadowToast.getTextOfLatestToast());
        RunApp.settle(200);
        // No thread whose class is nested in AppUpdateBase may still be alive 200 ms after the
        // answer.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse("the update check's thread ended", thread.getClass().getName().startsWith(AppUpdateBase.class.getName() + "$"));
        }
    }
}
