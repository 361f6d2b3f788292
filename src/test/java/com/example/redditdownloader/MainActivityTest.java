/*
 * Tests MainActivity's screen and its two static address helpers. open builds the activity from a
 * given intent, and download types text into the address field and clicks the view beside it. The
 * tests then read the error from errorText and the started intent from the shadow. They cover four
 * cases: the launcher opens this screen empty, a valid address starts DownloadingActivity as
 * https, blank or foreign text shows an error and starts nothing, and an ERROR_MESSAGE extra is
 * shown.
 */
package com.example.redditdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static MainActivity open(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get(); }

    /** Types the text into the address field and presses Download. */
    static void download(MainActivity activity, String text) {
        // The button clicked is the second child of the field's parent, so this relies on the
        // layout's order of views.
        activity.urlText.setText(text);
        ((ViewGroup) activity.urlText.getParent()).getChildAt(1).performClick(); }

    @Test
    public void launcherOpensTheAddressScreen() {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        MainActivity activity = open(launcher);
        assertEquals("", activity.urlText.getText().toString());
        assertEquals("", activity.errorText.getText().toString()); }

    @Test
    public void downloadStartsDownloadingActivityWithTheAddress() {
        MainActivity activity = open(new Intent());
        // The address sits among other words and uses http, so this checks both the extraction and
        // the change to https.
        download(activity, "Look at this http://www.reddit.com/r/videos/comments/k3abc1/sample_post/ now");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(DownloadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://www.reddit.com/r/videos/comments/k3abc1/sample_post/", started.getStringExtra("URL_TO_DOWNLOAD")); }

    @Test
    public void emptyOrForeignAddressShowsAnErrorAndStartsNothing() {
        MainActivity activity = open(new Intent());
        download(activity, "  ");
        assertEquals(activity.ERROR_NO_URL, activity.errorText.getText().toString());
        // The second call overwrites the first error, and the single null check afterwards covers
        // both attempts.
        download(activity, "https://www.youtube.com/watch?v=abc");
        assertEquals(activity.ERROR_NOT_REDDIT, activity.errorText.getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity()); }

    @Test
    public void showsTheErrorItWasStartedWith() {
        MainActivity activity = open(new Intent().putExtra("ERROR_MESSAGE", "Something failed"));
        assertEquals("Something failed", activity.errorText.getText().toString()); }

    @Test
    public void addressRules() {
        assertEquals("https://www.reddit.com/r/a/comments/b/c/", MainActivity.returnHttpsURL("see http://www.reddit.com/r/a/comments/b/c/\tthere"));
        // With two addresses in the text, only the first is returned.
        assertEquals("https://a.example/x", MainActivity.returnHttpsURL("https://a.example/x https://b.example/y"));
        // The pattern does not match ftp, so this text yields null even though it names
        // reddit.com.
        assertNull(MainActivity.returnHttpsURL("ftp://reddit.com/x and words"));
        assertNull(MainActivity.returnHttpsURL(null));

        assertTrue(MainActivity.checkRedditURL("https://reddit.com/r/a"));
        assertTrue(MainActivity.checkRedditURL("https://old.reddit.com/r/a"));
        assertFalse(MainActivity.checkRedditURL("https://notreddit.com/r/a"));
        assertFalse(MainActivity.checkRedditURL("https://reddit.com.example.org/r/a")); }
}
