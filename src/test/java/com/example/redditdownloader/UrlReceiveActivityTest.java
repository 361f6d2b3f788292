/*
 * Tests the activity that receives text shared from other apps. share builds an ACTION_SEND text
 * intent limited to this package and lets the package manager pick the receiver from the manifest.
 * It runs that activity, checks that it finishes at once, and returns what it started. A Reddit
 * address inside the text starts DownloadingActivity with the https address and CLEAR_INTENT_STACK
 * set; other text starts MainActivity.
 */
package com.example.redditdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UrlReceiveActivityTest {
    /** Shares the text as another app would, through the manifest's intent filter, and returns what the app starts. */
    static Intent share(String text) throws ClassNotFoundException {
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Resolving the intent, rather than naming a class, tests the manifest's filter. If no
        // activity matches, receiver is null and the next line throws.
        ResolveInfo receiver = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(send, 0);
        Activity activity = Robolectric.buildActivity(Class.forName(receiver.activityInfo.name).asSubclass(Activity.class), send).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity(); }

    @Test
    public void sharedRedditAddressStartsTheDownloadAndOthersGoBack() throws ClassNotFoundException {
        Intent download = share("Watch this! https://www.reddit.com/r/videos/comments/k3abc1/sample_post/ so good");
        assertEquals(DownloadingActivity.class.getName(), download.getComponent().getClassName());
        assertEquals("https://www.reddit.com/r/videos/comments/k3abc1/sample_post/", download.getStringExtra("URL_TO_DOWNLOAD"));
        assertTrue(download.getBooleanExtra("CLEAR_INTENT_STACK", false));

        // A foreign address and text with no address at all both lead back to MainActivity.
        assertEquals(MainActivity.class.getName(), share("https://www.youtube.com/watch?v=abc").getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), share("no address at all").getComponent().getClassName()); }
}
