/*
 * Drives the whole app under Robolectric. It starts the launcher activity, fills the first
 * screen's text field with an address and clicks Download, then follows each activity the app
 * starts in turn until none is left. Each time it grants any permission request and drains
 * background tasks. All network traffic goes to a RedditServer serving the stubs/reddit folder,
 * which stays open for the whole walk. It prints each screen's text, then asserts that the last
 * screen is CompletedActivity and prints the size of the saved file.
 */
package com.example.redditdownloader;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;

import reddit.RedditServer;

/**
 * The start: runs the app under Robolectric, its host, against the Reddit stand-in. Left out of
 * the plain test run; run it with `mvn -B -q test -Dtest=AppStart [-Durl=ADDRESS]`.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        // The address comes from the url system property and falls back to the sample post that
        // stubs/reddit holds.
        String url = System.getProperty("url", "https://www.reddit.com/r/videos/comments/k3abc1/sample_post/");
        PausedExecutorService executor = new PausedExecutorService();
        // With AsyncTask work on a paused executor, tasks run only at executor.runAll, so each
        // activity's task ends before its screen is printed.
        ShadowPausedAsyncTask.overrideExecutor(executor);
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = null;
        try(RedditServer ignored = new RedditServer(new File("stubs/reddit"))) {
            Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            boolean typed = false;
            // Each pass builds the activity the previous one started. The loop ends when an
            // activity starts nothing, and activity then holds the last screen.
            while(intent != null) {
                activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                if(request != null) {
                    shadowOf(app).grantPermissions(request.requestedPermissions);
                    int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED, 0
                    // The result is delivered by hand because granting through the shadow alone
                    // does not call onRequestPermissionsResult, so work waiting on the answer
                    // would never start.
                    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted); }
                executor.runAll();
                // Tasks run first, then the main looper idles, so results they post back to the
                // main thread take effect before the screen is read, including any activity they
                // start.
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("== " + activity.getClass().getSimpleName());
                ViewGroup content = activity.findViewById(android.R.id.content);
                // Text is typed only on the first screen, and later screens' fields are left
                // alone. The Download button is found by its label among the touchable views.
                if(!typed) {
                    typed = true;
                    for(View view : content.getTouchables())
                        if(view instanceof EditText) ((EditText) view).setText(url);
                    for(View view : content.getTouchables())
                        if(view instanceof TextView && ((TextView) view).getText().toString().equals("Download")) view.performClick(); }
                print(content);
                // The system's permission dialog, answered above, is not one of the app's activities.
                do intent = shadowOf(activity).getNextStartedActivity();
                while(intent != null && intent.getComponent() == null); } }
        assertTrue(activity instanceof CompletedActivity);
        // The completed screen's own extras name the folder and the file, so this needs no
        // knowledge of how the file is named.
        File saved = new File(activity.getIntent().getStringExtra("FOLDER_PATH"), activity.getIntent().getStringExtra("VIDEO_FILENAME"));
        System.out.println(saved + ": " + saved.length() + " bytes"); }

    /**
     * Walks the view tree depth first and prints each non-empty TextView, buttons included since
     * Button extends TextView, on one line with line breaks shown as " | ".
     */
    static void print(View view) {
        if(view instanceof TextView && ((TextView) view).length() > 0)
            System.out.println("  " + ((TextView) view).getText().toString().replace("\n", " | "));
        if(view instanceof ViewGroup)
            for(int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i)); }
}
