package com.pritatix.android.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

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

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            StubServer.stop(server);
        }
    }

    @Test
    public void newerVersionIsOfferedDownloadedAndOpened() throws Exception {
        File update = new File("target/cat-9.1.apk");
        Files.write(update.toPath(), "new app".getBytes("UTF-8"));
        server = StubServer.start("9.1", update.getPath());
        ShowOTP screen = Robolectric.buildActivity(ShowOTP.class).setup().get();

        screen.findViewById(R.id.btn_check_update).performClick();
        AlertDialog offer = null;
        for (int waited = 0; offer == null && waited < 5000; waited += 100) {
            RunApp.settle(100);
            offer = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertNotNull(offer);
        assertEquals("Version 9.1 is out.", shadowOf(offer).getMessage().toString());
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        RunApp.settle(100);

        UpdateProgressDialog progress = (UpdateProgressDialog) ShadowDialog.getLatestDialog();
        for (int waited = 0; progress.downloading && waited < 5000; waited += 100) {
            RunApp.settle(100);
        }
        assertEquals(screen.getString(R.string.download_complete), progress.statusText.getText().toString());
        progress.actionButton.performClick();
        RunApp.settle(100);

        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/vnd.android.package-archive", view.getType());
        assertEquals("new app", new String(Files.readAllBytes(new File(view.getData().getPath()).toPath()), "UTF-8"));
    }

    @Test
    public void sameVersionSaysItIsTheLatest() throws Exception {
        server = StubServer.start("1.0");
        ShowOTP screen = Robolectric.buildActivity(ShowOTP.class).setup().get();

        screen.findViewById(R.id.btn_check_update).performClick();
        for (int waited = 0; ShadowToast.getTextOfLatestToast() == null && waited < 5000; waited += 100) {
            RunApp.settle(100);
        }
        assertEquals(screen.getString(R.string.latest_version_already), ShadowToast.getTextOfLatestToast());
    }
}
