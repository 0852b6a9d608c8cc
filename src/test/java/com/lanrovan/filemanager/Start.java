/*
 * launch sets Robolectric's environment shadows before the activity exists, because the activity
 * reads the storage state and asks for permissions as it starts. It then answers the recorded
 * permission request and idles the main looper, so the listing is on screen when it returns. start
 * uses launch, prints what the toolbar and list show, and draws the decor view into a bitmap with
 * native graphics. idleUntil is the polling helper for work that runs outside the AsyncTask
 * executor.
 */
package com.lanrovan.filemanager;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The start command, not a test (see README.md): launches MainActivity with the folder named by
 * -Dfolder as the mounted external storage, grants the storage permission that it asks for,
 * prints the toolbar subtitle and the rows shown, and saves the screen as target/start.png.
 * The tests start the app through {@link #launch}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Without -Dfolder the property is null and new File throws NullPointerException.
        MainActivity activity = launch(new File(System.getProperty("folder")), true);
        System.out.println("Subtitle: " + ((Toolbar) activity.findViewById(R.id.toolbar)).getSubtitle());
        RecyclerView list = activity.findViewById(R.id.listView);
        // Only rows laid out on the screen are printed.
        for (int i = 0; i < list.getChildCount(); i++) {
            System.out.println("Row: " + ((TextView) list.getChildAt(i).findViewById(R.id.title)).getText());
        }
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        // Native graphics mode makes this drawing produce real pixels.
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Starts MainActivity on the mounted storage folder and answers its permission request as a
     * user would: grant or deny. Background tasks run at once; their results come on the main
     * looper, which is idled.
     */
    static MainActivity launch(File storage, boolean grant) {
        // AsyncTask work runs on the calling thread at once, so only the result deliveries wait on
        // the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.setExternalStorageDirectory(storage.getAbsoluteFile().toPath());
        // The public folders point at the same folder, so names such as DCIM resolve under it.
        ShadowEnvironment.setExternalStoragePublicDirectory(storage.getAbsoluteFile().toPath());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // One result per requested permission; zeros are PERMISSION_GRANTED and -1 is
        // PERMISSION_DENIED.
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            // Recording the grant in the shadow application makes later permission checks agree
            // with the result sent.
            shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        } else {
            java.util.Arrays.fill(results, -1);
        }
        // Robolectric never answers a request on its own, so the result goes back by hand with the
        // request's code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Waits for work on another thread, such as a search filter's, to reach the main looper. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 times every 10 ms, about two seconds, then returns without failing, so
        // callers assert afterwards.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
