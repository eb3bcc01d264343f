/*
 * Drives the photo report activity under Robolectric. Each camera request is caught as a started
 * activity; the test writes bytes to the output file named in the intent and returns a result.
 * Setup steps run in a fixed order: start the HTTP stub, commit the login and web port to default
 * preferences, grant the camera permission, clear the FileProvider cache, then build the activity
 * asking it to open the camera. The tests cover a full upload, cancelled shots and a retake
 * followed by continuing.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.GridView;

import androidx.core.content.FileProvider;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import httpstub.HttpStub;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

/** The photo report, step by step through the camera, uploaded to the web server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoActivityTest {
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();
    private HttpServer stub;
    private PhotoActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port. The stub writes uploads under the temporary
        // folder, where the first test looks for them.
        stub = HttpStub.start(0, dir.getRoot());
        // The activity reads these preferences, so they are committed synchronously before the
        // activity is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("login", "ivan").putString("password", "pw").putString("mainServer", "127.0.0.1")
                .putString("webport", String.valueOf(stub.getAddress().getPort())).commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps the roots of the first test's (temporary) storage
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // The start_camera extra makes the activity ask for the first shot on its own, which is
        // why every test calls camera() first without pressing anything.
        activity = Robolectric.buildActivity(PhotoActivity.class, new Intent().putExtra("start_camera", "1"))
                .setup().get();
    }

    @After
    public void tearDown() {
        stub.stop(0);
    }

    /**
     * Runs queued main-thread tasks, then sleeps briefly so work on other threads can post its
     * results for the next round.
     */
    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(25);
    }

    private ShadowActivity.IntentForResult camera() throws InterruptedException {
        // Polls up to 200 rounds of about 25 ms each. Each request that is returned is consumed,
        // so the next call waits for a new one.
        for (int i = 0; i < 200; i++) {
            idle();
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            if (started != null) {
                assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
                return started;
            }
        }
        fail("camera not opened");
        return null;
    }

    /** The camera writes the photo where it is told, then answers. */
    private void shoot(ShadowActivity.IntentForResult camera, String text) throws Exception {
        Uri uri = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output Uri path begins with "/external_files/"; the rest of it is taken as a path
        // under the app's external files folder, and the photo is written there before the result
        // is delivered.
        File file = new File(activity.getExternalFilesDir(null), uri.getPath().substring("/external_files/".length()));
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        // Answering with the same intent matches the pending request.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
    }

    @Test
    public void threePhotosReachTheServerFolder() throws Exception {
        for (int step = 0; step < 3; step++) {
            shoot(camera(), "photo " + step);
        }
        Button button = activity.findViewById(R.id.shootingButton);
        // After three shots the button offers to send instead of to shoot.
        assertEquals(activity.getString(R.string.send_photos), button.getText());
        button.performClick();
        // Waits up to about 5 seconds for the upload to finish and close the activity.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            idle();
        }
        assertTrue(activity.isFinishing());
        // Uploads land under photos/<login>: one report folder holding a file per step, named by
        // step number, plus a "sent" marker.
        File[] reports = new File(dir.getRoot(), "photos/ivan").listFiles();
        assertEquals(1, reports.length);
        for (int step = 0; step < 3; step++) {
            assertEquals("photo " + step, new String(Files.readAllBytes(new File(reports[0], step + ".jpg").toPath()),
                    StandardCharsets.UTF_8));
        }
        assertTrue(new File(reports[0], "sent").exists());
    }

    @Test
    public void cancelledShotDropsOnlyTheNewStep() throws Exception {
        shoot(camera(), "photo 0");
        ShadowActivity.IntentForResult second = camera();
        // Cancelling a shot for a new step removes only that step, leaving one photo in the grid.
        shadowOf(activity).receiveResult(second.intent, Activity.RESULT_CANCELED, null);
        GridView grid = activity.findViewById(R.id.gridview);
        assertEquals(1, grid.getAdapter().getCount());

        // a retake of the first photo, cancelled, keeps it
        grid.performItemClick(null, 0, 0);
        shadowOf(activity).receiveResult(camera().intent, Activity.RESULT_CANCELED, null);
        assertEquals(1, grid.getAdapter().getCount());
        Bundle state = new Bundle();
        // The saved state still lists one file, so the kept photo would survive recreation, and
        // the button offers to continue the report.
        activity.onSaveInstanceState(state);
        assertEquals(1, state.getStringArrayList("files").size());
        assertEquals(activity.getString(R.string.continue_photoreport),
                ((Button) activity.findViewById(R.id.shootingButton)).getText());
    }

    @Test
    public void continueAfterARetakeOpensTheFirstMissingStep() throws Exception {
        shoot(camera(), "photo 0");
        shoot(camera(), "photo 1");
        // The third request is cancelled, so step 2 stays missing.
        shadowOf(activity).receiveResult(camera().intent, Activity.RESULT_CANCELED, null);
        ((GridView) activity.findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        // A retake of step 0 fills an existing step and does not count as the missing one.
        shoot(camera(), "photo 0 again");

        activity.findViewById(R.id.shootingButton).performClick();
        // Continuing asks for step 2, the first missing one, as its output path shows.
        Uri next = camera().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(next.getPath(), next.getPath().contains("/step2-"));
    }
}
