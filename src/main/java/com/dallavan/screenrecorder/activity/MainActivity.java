/*
 * Hosts HomeFragment in the R.id.root container, builds an exit dialog and makes the window
 * fullscreen with a gradient background. It starts RecordService with ACTION_START_SERVICE, but on
 * Android M and above only once overlay permission is granted. That grant is checked first in
 * requestOverlayPermission and, if the settings screen had to be opened, checked again in
 * onActivityResult. If the service is already running without its floating view, a dialog offers
 * to show it. Back presses are routed by RecordController.isRecording, either to
 * HomeFragment.handleBack or to the exit dialog.
 */
package com.dallavan.screenrecorder.activity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.ReallyApps.videoeditor.screenrecorder.mp4.R;
import com.dallavan.core.ExitDialog;
import com.dallavan.core.OnExitListener;
import com.dallavan.screenrecorder.controller.RecordController;
import com.dallavan.screenrecorder.fragment.HomeFragment;
import com.dallavan.screenrecorder.service.RecordService;
import com.dallavan.screenrecorder.util.DebugLog;

public class MainActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult matches to recognise the return from the overlay settings
     * screen started in requestOverlayPermission.
     */
    private static final int OVERLAY_REQUEST_CODE = 1222;
    private static final String TAG = MainActivity.class.getSimpleName();
    Bundle savedBundle;
    Handler handler = new Handler();
    /**
     * Set true in onStop and false in onResume, so it reflects whether the activity is currently
     * stopped.
     */
    private boolean stopped = false;
    /**
     * Built once in onCreate and shown only from onBackPressed; its OnExitListener finishes this
     * activity.
     */
    private ExitDialog exitDialog;
    private WindowManager windowManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set first: it supplies the R.id.root container that the fragment
        // transaction below and onBackPressed both look up.
        setContentView(R.layout.activity_main);

        //replace Fragment
        getSupportFragmentManager().beginTransaction().replace(R.id.root, new HomeFragment()).commit();

        //start Service record
        requestOverlayPermission();

        //admob
        exitDialog = new ExitDialog.Builder(this, getString(R.string.ad_native_id), new OnExitListener() {
            @Override
            public void onExit() {
                finish();
            }
        })
            .setCancelable(false)
            .setAutoShow(false)
            .build();


        //set status bar gradient
        Window window = getWindow();
        // The gradient is set as the whole window background further down, and the transparent
        // status bar lets it show through.
        Drawable background = getResources().getDrawable(R.drawable.back_gradient);

        // FLAG_FULLSCREEN hides the status bar; FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS is what lets
        // setStatusBarColor take effect.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        window.setStatusBarColor(getResources().getColor(android.R.color.transparent));
        window.setBackgroundDrawable(background);

        // The tabs' selection flag is cleared on each creation. onBackPressed later reads
        // RecordController.isRecording to choose between the fragment and the exit dialog.
        RecordController.setRecording(this, false);


        //Request permission show floating
        if (RecordService.getInstance().isRunning() && !RecordService.getInstance().isFloatingShown()) {
            // Shown only when the service is already running but its floating view is hidden. It
            // cannot be cancelled, so the user must choose: OK calls showFloating and Cancel
            // closes the dialog without further action.
            new AlertDialog.Builder(this)
                .setTitle(getResources().getString(R.string.enable_float))
                .setMessage(getResources().getString(R.string.mess_float))
                .setCancelable(false)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    RecordService.getInstance().showFloating();
                })
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> {

                })
                .show();
        }
    }

    /**
     * Sends ACTION_START_SERVICE to RecordService with startService. It is reached from
     * requestOverlayPermission when overlay permission is already granted or the device is below
     * M, or from onActivityResult after the user grants it.
     */
    private void startRecordService() {
        DebugLog.logD(TAG, "start sẻvice");
        Intent startIntent = new Intent(this, RecordService.class);
        startIntent.setAction(RecordService.ACTION_START_SERVICE);
        startService(startIntent);
    }

    //request permission overlay
    public void requestOverlayPermission() {
        // check if we already  have permission to draw over other apps
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M and above, a missing overlay permission sends the user to the system screen for
            // this package, and the result comes back to onActivityResult. Below M there is no
            // runtime check, so the service starts at once.
            if (!Settings.canDrawOverlays(this)) {
                // if not construct intent to request permission
                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
                // request permission via start activity for result
                startActivityForResult(intent, OVERLAY_REQUEST_CODE);
            } else {
                startRecordService();
            }
        } else {
            startRecordService();
        }
    }

    /**
     * Settings.canDrawOverlays needs API 23; OVERLAY_REQUEST_CODE is only sent from the M and
     * above branch of requestOverlayPermission.
     */
    @TargetApi(23)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // resultCode is not used; the permission state is read again straight from Settings.
        if (requestCode == OVERLAY_REQUEST_CODE) {
            // check if received result code
            //  is equal our requested code for draw permission
            if (!Settings.canDrawOverlays(this)) {
                // When the user denies permission, the toast is assembled from three strings
                // joined by spaces and the service is not started; the permission is requested
                // again only on the next onCreate.
                Toast.makeText(this,
                    getResources().getString(R.string.draw_other)+" "
                        + getResources().getString(R.string._app_permission)
                        + " "+ getString(R.string._denied), Toast.LENGTH_SHORT).show();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                    }
                }, 500);
            } else {
                startRecordService();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        stopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        stopped = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // The fragment currently in the root container decides what back does.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.root);
        // While a tab is selecting, back goes to HomeFragment.handleBack; otherwise, with HomeFragment
        // shown, the exit dialog opens. With any other fragment in root, back does nothing.
        if (fragment instanceof HomeFragment && RecordController.isRecording(this)) {
            ((HomeFragment) fragment).handleBack();
        } else if (fragment != null && fragment instanceof HomeFragment) {
            // Reached when HomeFragment is shown and RecordController.isRecording is false; the
            // dialog finishes the activity through its listener.
            exitDialog.show();
        }
    }
}
