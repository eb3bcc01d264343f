/*
 * Runs a step-by-step photo report: the user shoots one photo per step hint, the photos appear in
 * a grid, and then they are uploaded to a server one at a time before the report is sent. onCreate
 * builds the grid and button, binds the service and calls startSession, which prepares the
 * uploader, the step list and the photo file store. The uploader calls back into the public on…
 * methods, and those drive the button state through refreshPhotos. Camera results arrive in
 * onActivityResult and go to onPhotoCaptured, which saves the photo on a worker thread and, for a
 * new step, opens the camera for the next step right away.
 */
package su.zenlebex.client5_Ekonomvoditelskiyterminal.photo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

import su.zenlebex.client5_Ekonomvoditelskiyterminal.BaseActivity;
import su.zenlebex.client5_Ekonomvoditelskiyterminal.R;

public class PhotoActivity extends BaseActivity {

    private String uuid = null; // определяем, что UUID был получен
    /**
     * Set by onSessionReady and cleared by onSessionError; while false, refreshPhotos keeps the
     * shooting button disabled.
     */
    private boolean sessionActive = false;
    private boolean waitingPhoto = false;
    private boolean startCameraOnLaunch = false;
    /**
     * Hint text for each step; its size is the number of photos a complete report needs, and it
     * decides the start/continue/send button mode.
     */
    private List<String> steps = new ArrayList<String>();
    /**
     * Index of the step the camera is shooting for; onPhotoCaptured reads it after the camera
     * returns, so requestPhoto must set it before launching.
     */
    private int currentStep = 0;

    /**
     * Reference to this activity for use inside the anonymous listeners and runnables.
     */
    private PhotoActivity activity;
    private GridView gridView;
    private PhotoAdapter adapter;
    private Button shootingButton;
    /**
     * One toast is reused for every message, so a new text replaces the one already showing
     * instead of queueing behind it.
     */
    private Toast toast;

    /**
     * Created once in startSession and reused across later sessions; onServiceBound only refreshes
     * its URL.
     */
    private PhotoUploader uploader;


    public SharedPreferences preferences;

    /**
     * Reads the step hints from the "photo_description" preference as a JSON array of strings; for
     * example ["front","back"] gives two steps. An empty string, an empty array or any parse error
     * falls back to the three default hints.
     */
    private void loadSteps() {
        steps.clear();
        String json = preferences.getString(
                "photo_description", "");
        if (!json.equals("")) {
            try {
                Log.d("PhotoActivity", "photo json " + json);
                JSONArray stepsJSON = new JSONArray(json);
                if (stepsJSON.length() == 0) {
                    loadDefaultSteps();
                } else {
                    for (int i = 0; i < stepsJSON.length(); i++) {
                        steps.add(stepsJSON.getString(i));
                    }
                }
            } catch (Exception e) {
                Log.e("PhotoActivity",
                        "Ошибка при загрузке JSON для фотоотчета");
                loadDefaultSteps();
            }
        } else {
            loadDefaultSteps();
        }
    }

    /**
     * Holds the per-step photo files; its files list may run one entry ahead of the adapter while
     * a new shot is pending.
     */
    private PhotoFileStore photoStore;

    /**
     * The flag goes to PhotoFileStore: onCreate passes false when the activity is rebuilt from
     * saved state, and the start button passes true. The button stays disabled until refreshPhotos
     * enables it again.
     */
    private void startSession(boolean freshStart) {
        currentStep = 0;

        if (uploader == null) {
            String url = getWebUrl();
            android.util.Log.d("skat", "Photo URL: " + url);

            uploader = new PhotoUploader(activity, url);
        }

        loadSteps();
        photoStore = new PhotoFileStore(freshStart, getApplicationContext());

        adapter.clear();

        shootingButton.setEnabled(false);
    }

    /**
     * Starts a new report: a fresh store and empty grid, then resetSession asks the uploader to
     * restart the report.
     */
    protected View.OnClickListener startListener = new View.OnClickListener() {
        public void onClick(View view) {
            startSession(true);

            resetSession();
        }
    };

    private void loadDefaultSteps() {
        steps.clear();
        steps.add(getString(R.string.default_photo_message_one));
        steps.add(getString(R.string.default_photo_message_two));
        steps.add(getString(R.string.default_photo_message_three));
    }

    /**
     * The step index must be within steps, because steps.get throws for an index past the end.
     */
    private void showStepHint(int step) {
        toast.setText(steps.get(step));
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void showMessage(String message) {
        toast.setText(message);
        toast.setGravity(Gravity.CENTER | Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Every call in this class passes request code 1, and onActivityResult only handles a
     * cancelled shot for that code. If the camera permission is denied, the activity finishes.
     */
    private void requestPhoto(int requestCode, int step) {
        // Installs an empty VM policy, which turns off VM-level StrictMode checks before the
        // camera intent is built.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());

        Permissions.check(
                this/*contextActivity*/,
                Manifest.permission.CAMERA/*permission*/,
                null/*rationale*/,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        try {
                            currentStep = step;

                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            // The camera writes straight into the store's file for this step
                            // through a FileProvider content URI, so onPhotoCaptured can read the
                            // same file by step index.
                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                    FileProvider.getUriForFile(PhotoActivity.this, "su.zenlebex.client5_Ekonomvoditelskiyterminal.fileProvider", photoStore.getFile(
                                            step)));
                            // Passes a size limit of 1024 × 1024 = 1,048,576 bytes to the camera
                            // app.
                            takePictureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 1024l * 1024l);

                            Log.d("PhotoActivity", "Запуск камеры для шага " + step);
                            activity.showStepHint(step);

                            waitingPhoto = true;
                            startActivityForResult(takePictureIntent,
                                    requestCode);
                        } catch (Exception e) {
                            // The camera never started, so nothing is pending; the shared toast
                            // shows the insert_sd text followed by the exception message.
                            waitingPhoto = false;
                            Log.d("PhotoActivity", "Ошибка запуска камеры: " + e.getLocalizedMessage());
                            activity.showMessage(getString(R.string.insert_sd)
                                    + e.getLocalizedMessage());
                            e.printStackTrace();
                        }
                        //we have all the permissions we need
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        Toast.makeText(
                                PhotoActivity.this,
                                getString(R.string.insufficient_permissions),
                                Toast.LENGTH_LONG).show();

                        //permission denied, block the feature.
                        PhotoActivity.this.finish();
                    }
                });
    }

    @Override
    protected void onServiceBound() {
        // Relies on uploader already existing: onCreate calls startSession, which creates it, in
        // the same call that starts the binding.
        uploader.setWebUrl(getWebUrl());
        startServerSession();
    }

    public void startServerSession() {
        // Returns without starting while the inherited binding flag is set.
        if (binding) return;
        uploader.start(getLogin(), getPassword());
    }

    /**
     * Clears the uuid and disables the button until the uploader's restarted report reports back
     * through setUuid or onUuidError.
     */
    public void resetSession() {
        shootingButton.setEnabled(false);
        uuid = null;
        uploader.restartReport();
    }

    // CALLBACKS

    public void onSessionError(String err) {
        // The session cannot be used, so the activity closes; the toast was made from the
        // application context, so the message can still appear after finish.
        this.sessionActive = false;
        String message = "Попробуйте сделать фотоотчет позже.\n" + err;
        Log.d("PhotoActivity", message);
        showMessage(message);

        finish();
        return;
    }

    public void onSessionReady(String resultMessage) {
        this.sessionActive = true;

        refreshPhotos(false);

        if (resultMessage != null) {
            showMessage(resultMessage);
        }

        // Only a fresh launch with the "start_camera" extra sets this flag, and clearing it here
        // makes the automatic report start happen just once.
        if (startCameraOnLaunch) {
            resetSession();
            startCameraOnLaunch = false;
        }
    }

    public void onCloseError(String error) {
        String message = "Ошибка закрытия uuid:\n" + error;
        Log.d("PhotoActivity", message);
        // Gives screen rotation back to the user and re-enables the button so the user can try
        // again.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        activity.showMessage(message);
        shootingButton.setEnabled(true);
    }

    public void onPhotoCaptured() {
        waitingPhoto = false;
        final int step = currentStep;
        // A shot is new when the grid holds exactly step items. For example, with 2 photos shown
        // and step 2 it is new; retaking step 0 while 3 photos are shown is a replacement.
        boolean addNew = adapter.getItems().size() == step;

        final File file;
        try {
            file = photoStore.getFile(step);
        } catch (Exception e) {
            Log.d("PhotoActivity", "Ошибка получения изображения от камеры: "
                    + e.getLocalizedMessage());
            activity.showMessage(getString(R.string.insert_sd)
                    + e.getLocalizedMessage());
            return;
        }

        if (addNew) {
            try {
                // For a new step, refreshPhotos appends the store's files past the adapter's
                // count, so the new photo becomes the last grid item before its progress is shown.
                refreshPhotos(false);
                adapter.showProgress(step);
            } catch (Exception e) {
                String errMessage = "Ошибка добавления изображения в интерфейс:\n"
                        + e.getLocalizedMessage();
                Log.d("PhotoActivity", errMessage);
                activity.showMessage(errMessage);
                e.printStackTrace();
                return;
            }
        } else {
            adapter.replace(new PhotoItem(file), step);
            adapter.showProgress(step);
        }


        // savePhoto runs off the main thread, and the refreshed grid item is posted back to the
        // main looper because the adapter must only change on the UI thread.
        final Handler handler = new Handler(getApplicationContext()
                .getMainLooper());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.photoStore.savePhoto(getContentResolver(), step);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        adapter.replace(
                                new PhotoItem(file), step);
                    }
                });
            }
        });
        thread.start();
        // Advances right away without waiting for the save. With 3 steps, a new shot for step 1
        // makes currentStep 2 and opens the camera for step 2; after step 2 it becomes 3, which is
        // not less than 3, so the button state is refreshed instead.
        currentStep++;
        if (addNew && currentStep < steps.size()) {

            requestPhoto(1,
                    currentStep);
        } else {
            refreshPhotos(false);
        }
    }

    public void onUploadError(int step, String error) {
        String message = "Ошибка загрузки изображения на сервер для шага "
                + step + ": " + error;
        Log.d("PhotoActivity", message);
        // Stops the spinner for the failed step only and re-enables the button so sending can be
        // started again.
        adapter.hideProgress(step);
        activity.showMessage(message);
        shootingButton.setEnabled(true);
    }

    public void updateUploadProgress(int step, int progress) {
        // Shows the value as a percent label on that step's grid item, for example 42 becomes
        // "42%".
        adapter.setProgressText(step, String.format("%d%%", progress));
    }

    /**
     * Uploads are chained: each finished step starts the upload of the next grid item. With 3
     * steps, step 2 finishing gives nextStep 3, which is not below 3, so the report is sent
     * instead.
     */
    public void onStepUploaded(String uuid, int step) {
        adapter.hideProgress(step);
        int nextStep = step + 1;
        if (nextStep < steps.size()) {
            try {
                uploadStep(uuid,
                        adapter.getItem(nextStep).file,
                        nextStep);
                shootingButton.setEnabled(false);
            } catch (Exception e) {
                String message = "Ошибка отправки изображения: "
                        + e.getLocalizedMessage();
                Log.d("PhotoActivity", message);
                showMessage(message);
                shootingButton.setEnabled(true);
            }
        } else {
            uploader.sendReport(uuid);
        }
    }

    public void onReportSent(String resultMessage) {
        // The result text is not shown; a fixed "sent to review" message appears and the activity
        // closes.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);

        showMessage(getString(R.string.photoreport_sended_to_review));

        finish();
    }

    public void onUuidError(String err) {
        String message = "Ошибка получения uuid:\n" + err;
        Log.d("PhotoActivity", message);
        activity.showMessage(message);
        shootingButton.setEnabled(true);
    }

    /**
     * Receiving a uuid starts a new report from scratch: the grid and the store's file list are
     * emptied and the camera opens for step 0.
     */
    public void setUuid(String uuid) {
        this.uuid = uuid;
        adapter.clear();
        photoStore.files.clear();
        refreshPhotos(false);
        requestPhoto(1, 0);
    }

    protected View.OnClickListener continueListener = new View.OnClickListener() {
        public void onClick(View view) {
            // The first step still without a photo; after a retake currentStep follows the retaken one.
            if (adapter.getCount() < steps.size()) {
                requestPhoto(
                        1, adapter.getCount());
            }
        }
    };

    /**
     * First appends the store's files that the grid does not show yet; if the grid already holds
     * more items than the store, nothing is added. Then the grid count picks the button mode: with
     * 3 steps, 0 photos means start, 1 or 2 means continue and 3 means send. The force flag is
     * only passed through to the adapter.
     */
    public void refreshPhotos(boolean force) {
        // сначала заполним список фотографиями
        if (adapter.getCount() != photoStore.files.size()) {
            if (adapter.getCount() == 0) {
                Log.d("PhotoActivity", "fill all photos to adapter");
                for (File file : photoStore.files) {
                    adapter.add(new PhotoItem(file), force);
                }
            } else if (adapter.getCount() < photoStore.files.size()) {
                Log.d("PhotoActivity", "add photos to adapter");
                for (int i = adapter.getCount(); i < photoStore.files.size(); i++) {
                    File file = photoStore.files.get(i);
                    adapter.add(new PhotoItem(file), force);
                }
            }
        }

        if (!sessionActive) {
            shootingButton.setEnabled(false);
            return;
        }

        // With more grid items than steps none of these branches matches, so the button keeps its
        // previous listener and is still enabled.
        if (adapter.getCount() == 0) {
            shootingButton.setOnClickListener(startListener);
            shootingButton.setText(R.string.start_capturing);
            Log.d("PhotoActivity", "shootingBtnListener");
        }

        if (adapter.getCount() != 0 && adapter.getCount() < steps.size()) {
            shootingButton.setOnClickListener(continueListener);
            shootingButton.setText(R.string.continue_photoreport);
            Log.d("PhotoActivity", "continueShootingBtnListener");
        }

        if (adapter.getCount() == steps.size()) {
            shootingButton.setOnClickListener(sendListener);
            shootingButton.setText(R.string.send_photos);
            Log.d("PhotoActivity", "uploadBtnListener");
        }

        shootingButton.setEnabled(true);
    }

    protected View.OnClickListener sendListener = new View.OnClickListener() {
        public void onClick(View view) {
            // отправим первое изображение, остальные отправятся
            // по очереди из onStepUploaded
            try {
                shootingButton.setEnabled(false);
                activity.uploadStep(activity.uuid,
                        activity.adapter.getItem(0).file,
                        0);
            } catch (Exception e) {
                String message = "Ошибка отправки изображений:\n"
                        + e.getLocalizedMessage();
                Log.d("PhotoActivity", message);
                activity.showMessage(message);

            }
        }
    };

    /**
     * The progress indicator is shown before the upload starts, so progress and error callbacks
     * for this step find it in place.
     */
    public void uploadStep(String uuid, File file, int step) {
        adapter.showProgress(step);

        uploader.upload(uuid, file, step);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Any successful result counts as a capture, whatever its request code.
        if (resultCode == RESULT_OK) {
            Log.d("PhotoActivity", "Камера вернула положительный результат для шага " + currentStep);
            onPhotoCaptured();
        } else if (requestCode == 1) {
            // удалим то, что не сохранилось
            Log.d("PhotoActivity", "Камера вернула ОТРИЦАТЕЛЬНЫЙ результат для шага " + currentStep);

            // A cancelled or failed capture drops the file requested for a new step, which is not in
            // the adapter yet; a cancelled retake keeps its photo.
            if (adapter.getCount() < photoStore.files.size()) photoStore.files.remove(photoStore.files.size() - 1);

            // Rebuilds the button state so the same step can be shot again.
            refreshPhotos(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = this;
        toast = Toast.makeText(getApplicationContext(), "", Toast.LENGTH_LONG);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        setContentView(R.layout.photo_activity);

        gridView = findViewById(R.id.gridview);
        // The grid reads its items from this adapter, so the item count and the store's files list
        // must stay aligned by position and step.
        adapter = new PhotoAdapter(this);
        gridView.setAdapter(adapter);

        // Tapping a grid item retakes the photo for that position; because the adapter already
        // holds it, onPhotoCaptured replaces it instead of moving on.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                activity.requestPhoto(
                        1, position);
            }
        });

        shootingButton = findViewById(R.id.shootingButton);
        shootingButton.setOnClickListener(startListener);
        shootingButton.setEnabled(false);

        bindToService();

        Intent intent = getIntent();
        // Only a first launch with a non-null "start_camera" extra starts a report automatically;
        // a rebuild from saved state never does.
        this.startCameraOnLaunch = savedInstanceState == null
                && intent.getStringExtra("start_camera") != null;
        startSession(savedInstanceState == null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without taking any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs after onCreate, so photoStore already exists, created by startSession(false). Saved
     * paths are added after the store's current files, and refreshPhotos(true) then fills the grid
     * from them.
     */
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        Log.d("PhotoActivity", "onRestoreInstanceState");

        uuid = savedInstanceState.getString("uuid");
        waitingPhoto = savedInstanceState.getBoolean("waitingPhoto");
        currentStep = savedInstanceState.getInt("currentStep");
        steps = savedInstanceState.getStringArrayList("steps");
        ArrayList<String> files = savedInstanceState
                .getStringArrayList("files");
        if (files != null) {
            for (String path : files) {
                File file = new File(path);
                photoStore.files.add(file);
            }
            refreshPhotos(true);
        }
    }

    public void onSaveInstanceState(Bundle savedInstanceState) {
        savedInstanceState.putString("uuid", this.uuid);
        savedInstanceState.putBoolean("waitingPhoto", this.waitingPhoto);
        // The cast holds because steps is always an ArrayList, either created as one or taken from
        // the bundle.
        savedInstanceState.putStringArrayList("steps", (ArrayList) this.steps);
        savedInstanceState.putInt("currentStep", this.currentStep);

        // Files are saved as absolute paths in list order, so on restore each path lands at the
        // same step index.
        ArrayList<String> files = new ArrayList<String>();
        for (File file : photoStore.files) {
            files.add(file.getAbsolutePath());
        }
        savedInstanceState.putStringArrayList("files", files);

        super.onSaveInstanceState(savedInstanceState);
    }
}
