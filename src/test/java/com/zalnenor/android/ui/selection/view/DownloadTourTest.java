/*
 * Runs the preview-tour download end to end against a local HttpServer that serves zip files from
 * stubs/content by request path. Two flags steer each request: missing forces a 404, and holding
 * sends half the body and then waits on the hold latch for up to 10 s, so tests can see partial
 * progress before the rest is released. Tests open the manor's tours, tap the preview card's
 * download icon, start DownloadService by hand from the intent the screen started, and step the
 * main looper with runUntil while the service works on other threads. The custom ResultReceiver
 * shadow posts results to the receiver's handler, so progress reaches the screen only as looper
 * tasks run.
 */
package com.zalnenor.android.ui.selection.view;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;
import android.widget.TextView;

import com.belritix.smartmansions.R;
import com.belritix.smartmansions.TourActivity;
import com.belritix.smartmansions.app.SmartMansion;
import com.belritix.smartmansions.service.DownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static com.zalnenor.android.ui.selection.view.SelectionScreens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

/** Downloads the manor's preview tour from a content server on port 8765 serving stubs/content. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DownloadTourTest.PostingResultReceiver.class)
public class DownloadTourTest {
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private HttpServer server;
    /**
     * The server thread reads this flag, hence volatile. When it is set, every request gets a 404.
     */
    private volatile boolean missing;
    /**
     * Counted down once, by a test or in stopServer. An open latch stays open, so later requests
     * no longer wait.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * When set, the server splits each response around the latch wait; the server thread reads it,
     * hence volatile.
     */
    private volatile boolean holding;

    @Before
    public void serveContent() throws Exception {
        // Bound to the loopback address on port 8765; backlog 0 means the system default. The port
        // must match the URL the tour data gives the service.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8765), 0);
        server.createContext("/", exchange -> {
            File zip = new File("stubs/content", exchange.getRequestURI().getPath());
            // The 404 is sent with length -1, which means no body.
            if (missing || !zip.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] bytes = Files.readAllBytes(zip.toPath());
                // When holding, only the first half is written and flushed, while Content-Length
                // still announces the full size, so the client sees an incomplete download that
                // has stalled. For a 1000-byte zip, 500 bytes go out, the thread waits, then the
                // other 500 follow.
                int half = holding ? bytes.length / 2 : bytes.length;
                exchange.sendResponseHeaders(200, bytes.length);
                OutputStream out = exchange.getResponseBody();
                out.write(bytes, 0, half);
                out.flush();
                try {
                    // When not holding, the wait is zero and the rest follows at once.
                    hold.await(holding ? 10 : 0, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored, and the remaining bytes are still written.
                    Thread.currentThread().interrupt();
                }
                out.write(bytes, half, bytes.length - half);
            }
            exchange.close();
        });
        server.start();
    }

    @After
    public void stopServer() {
        // Counting down first frees any handler thread blocked in the wait, so none stays blocked
        // once the server stops.
        hold.countDown();
        server.stop(0);
    }

    /**
     * Without the permission, the click asks for storage access with request code 105.
     */
    @Test
    public void downloadAsksForTheStoragePermissionThenStartsOrExplains() {
        SelectionHomeActivity activity = clickDownload(false);
        PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(105, request.requestCode);
        assertArrayEquals(new String[]{WRITE}, request.requestedPermissions);

        // Denial shows the denial toast and starts no service.
        activity.onRequestPermissionsResult(105, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.permission_denial_message), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedService());

        // The shadow grants the permission before the granted callback, so any later permission
        // check agrees with the callback.
        shadowOf(app()).grantPermissions(WRITE);
        activity.onRequestPermissionsResult(105, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        // The service receives the zip's URL on the local server in the fileftpurl extra.
        assertEquals("http://localhost:8765/manor_garden.zip", service.getStringExtra("fileftpurl"));
    }

    @Test
    public void downloadShowsProgressUnpacksRefreshesAndStartsTheTourAfterItsPassword() throws Exception {
        // Holding makes the first progress update land below 100%.
        holding = true;
        SelectionHomeActivity activity = clickDownload(true);
        startService();
        TextView progress = (TextView) dialog(activity).getView().findViewById(R.id.download_progress_text);
        // The pattern accepts 1% to 99% only, which shows a partial update arrived while the
        // server held back the second half.
        runUntil(() -> progress.getText().toString().matches("Downloaded [1-9]\\d?%"));
        hold.countDown();
        List<String> texts = new ArrayList<>();
        // Every text seen is recorded until the dialog closes, because 100% and the unzip status
        // may each last only a few looper tasks.
        runUntil(() -> {
            texts.add(progress.getText().toString());
            return dialog(activity) == null;
        });
        assertTrue(texts.contains("Downloaded 100%"));
        assertTrue(texts.contains(activity.getString(R.string.download_unzip_status_text)));
        // The unpacked files land under manor/garden, and the download folder used for the zip is
        // gone afterwards.
        assertTrue(new File(storage(), "manor/garden/room2.png").isFile());
        assertTrue(new File(storage(), "manor/garden/room2.wav").isFile());
        assertFalse(new File(storage(), "download/download").exists());
        idle();
        assertEquals(activity.getString(R.string.downloaded_button_text),
                card(activity, "The Garden Walk (preview)").findViewById(R.id.card_action).getContentDescription());

        // After the download a password dialog opens for the preview tour. Entering gate starts
        // TourActivity for result with the demo's tour name.
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.passwordEdit)).setText("gate");
        password.findViewById(R.id.enter_password_ok).performClick();
        Intent tour = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(TourActivity.class.getName(), tour.getComponent().getClassName());
        assertEquals("GardenWalkDemo", tour.getStringExtra("extra_mansion_tour_name"));
    }

    @Test
    public void recreatedScreenFollowsTheRunningDownloadWithoutStartingAnother() throws Exception {
        holding = true;
        SelectionHomeActivity activity = clickDownload(true);
        startService();
        runUntil(() -> ((TextView) dialog(activity).getView().findViewById(R.id.download_progress_text))
                .getText().toString().matches("Downloaded [1-9]\\d?%"));

        // recreate destroys the activity and builds a new one. The download dialog's owner is the
        // new instance, and no second service start is recorded.
        activity.recreate();
        idle();
        SelectionHomeActivity recreated = (SelectionHomeActivity) ShadowDialog.getLatestDialog().getOwnerActivity();
        assertNotSame(activity, recreated);
        assertNull(shadowOf(app()).getNextStartedService());
        hold.countDown();
        // Once released, the running download finishes under the recreated screen and its files
        // are unpacked.
        runUntil(() -> dialog(recreated) == null);
        assertTrue(new File(storage(), "manor/garden/room2.png").isFile());
    }

    @Test
    public void cancelStopsTheServiceAndClosesTheDialogSilently() throws Exception {
        holding = true;
        SelectionHomeActivity activity = clickDownload(true);
        DownloadService service = startService();
        DialogFragment dialog = dialog(activity);
        TextView progress = (TextView) dialog.getView().findViewById(R.id.download_progress_text);
        runUntil(() -> progress.getText().toString().matches("Downloaded [1-9]\\d?%"));
        // The dialog count is taken now, so the end can show that cancelling opened no failure
        // popup.
        int dialogs = ShadowDialog.getShownDialogs().size();

        dialog.getView().findViewById(R.id.button_cancel).performClick();
        idle();
        // The latch is released only after the cancel, so the service sees the cancel in the
        // middle of the transfer before it stops itself.
        hold.countDown();
        runUntil(() -> shadowOf(service).isStoppedBySelf());
        idle();
        assertNull(dialog(activity));
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        // Cancelling leaves neither unpacked content nor the downloaded zip behind.
        assertFalse(new File(storage(), "manor/garden").exists());
        assertFalse(new File(storage(), "download/download").exists());
    }

    @Test
    public void failingUrlEndsInTheFailurePopup() throws Exception {
        // Every request gets a 404, so the service fails, the progress dialog closes, the failure
        // alert shows, and nothing is unpacked.
        missing = true;
        SelectionHomeActivity activity = clickDownload(true);
        startService();
        runUntil(() -> dialog(activity) == null);
        AlertDialog popup = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(popup.isShowing());
        assertEquals(activity.getString(R.string.popup_download_tour_content_status_text),
                shadowOf(popup).getTitle().toString());
        assertFalse(new File(storage(), "manor/garden").exists());
    }

    /** Opens the manor's tours and clicks the download icon of its preview tour. */
    private static SelectionHomeActivity clickDownload(boolean permitted) {
        // With the permission granted before start, the click goes straight to the download dialog
        // instead of the permission request.
        if (permitted) {
            shadowOf(app()).grantPermissions(WRITE);
        }
        SelectionHomeActivity activity = start();
        clickCard(activity, "Ashcombe Manor");
        card(activity, "The Garden Walk (preview)").findViewById(R.id.card_action).performClick();
        idle();
        return activity;
    }

    /** Runs the service the dialog started, as Android would. */
    private static DownloadService startService() {
        Intent intent = shadowOf(app()).getNextStartedService();
        // Robolectric does not run a started service by itself. create followed by onStartCommand
        // with flags 0 and start id 1 follows the system's order.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1).get();
    }

    private static DialogFragment dialog(SelectionHomeActivity activity) {
        // The progress dialog is found by its fragment tag; null means it has been dismissed.
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("fragment_download_message");
    }

    /** Runs the main looper's tasks one at a time until the condition holds, 10 s at most. */
    private static void runUntil(BooleanSupplier condition) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The deadline uses the wall clock because the service threads run in real time while the
        // looper advances only when this loop steps it.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // When nothing is queued, a short sleep lets the service threads post more. Otherwise
            // exactly one task runs, so the condition is checked between tasks and short-lived
            // states are not missed.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
        }
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String storage() {
        return SmartMansion.getContentStoragePath();
    }

    /**
     * Robolectric's own ResultReceiver shadow calls onReceiveResult on the sender's thread; this
     * one runs the real send, which posts to the receiver's Handler as Android does.
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        @RealObject
        private ResultReceiver realReceiver;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // reflector with a @Direct method reaches the unshadowed send; calling
            // realReceiver.send would come back into this shadow.
            reflector(Sender.class, realReceiver).send(resultCode, resultData);
        }

        @ForType(ResultReceiver.class)
        interface Sender {
            @Direct
            void send(int resultCode, Bundle resultData);
        }
    }
}
