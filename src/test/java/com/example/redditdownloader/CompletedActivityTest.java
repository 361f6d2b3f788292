/*
 * Tests CompletedActivity, the last screen. Given the folder and file name of a saved video, it
 * shows the path, and its Share, Play and Open folder buttons start intents that point at content
 * URIs. Back returns to MainActivity and finishes the screen. A before-method moves the public
 * directories under external storage. open builds the activity from an intent, and press clicks a
 * button by its label and returns the intent it started. Without its extras, the activity sends
 * the user home with an error.
 */
package com.example.redditdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CompletedActivityTest {
    /**
     * Set in the before-method after the storage change, so it names Movies/RedditVideos at its
     * new place.
     */
    String FOLDER;

    /** Movies lies in the external storage, as on a device: the FileProvider's path rests on it. */
    @Before
    public void moviesInExternalStorage() {
        // Points the public directories at the external storage root, so
        // getExternalStoragePublicDirectory(DIRECTORY_MOVIES) falls beneath it.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        FOLDER = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "RedditVideos").getPath(); }

    static CompletedActivity open(Intent intent) {
        return Robolectric.buildActivity(CompletedActivity.class, intent).setup().get(); }

    /** Clicks the screen's button that has this label and returns what it started. */
    static Intent press(CompletedActivity activity, String label) {
        // Buttons are searched among the siblings of filePathText, so they must share its parent
        // layout. A label that matches no child clicks nothing, and the method then returns
        // whatever was started, null if nothing.
        ViewGroup screen = (ViewGroup) activity.filePathText.getParent();
        for(int i = 0; i < screen.getChildCount(); i++)
            if(screen.getChildAt(i) instanceof TextView && ((TextView) screen.getChildAt(i)).getText().toString().equals(label))
                screen.getChildAt(i).performClick();
        return shadowOf(activity).getNextStartedActivity(); }

    @Test
    public void buttonsSharePlayAndOpenTheSavedVideoAndBackReturnsHome() throws IOException {
        // The file holds the text "video", so reading the shared URI back proves that it resolves
        // to this file.
        FileUtils.writeStringToFile(new File(FOLDER, "x7sample123.mp4"), "video", StandardCharsets.UTF_8);
        CompletedActivity activity = open(new Intent(RuntimeEnvironment.getApplication(), CompletedActivity.class)
                .putExtra("FOLDER_PATH", FOLDER).putExtra("VIDEO_FILENAME", "x7sample123.mp4"));
        assertEquals("Saved at " + FOLDER + "/x7sample123.mp4", activity.filePathText.getText().toString());

        Intent chooser = press(activity, "Share");
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("video/mp4", share.getType());
        Uri video = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", video.getScheme());
        assertEquals("video", IOUtils.toString(activity.getContentResolver().openInputStream(video), StandardCharsets.UTF_8));

        Intent play = press(activity, "Play");
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        assertEquals("video/mp4", play.getType());
        assertEquals(video, play.getData());
        // Flags are compared with equals, so the Play intent must carry the read grant and no
        // other flag.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, play.getFlags());

        Intent folder = press(activity, "Open folder");
        assertEquals(Intent.ACTION_VIEW, folder.getAction());
        // Only the scheme of the folder URI is checked, besides the action and the resource/folder
        // type.
        assertEquals("resource/folder", folder.getType());
        assertEquals("content", folder.getData().getScheme());

        // Back is sent as a key-down followed by a key-up, as a real press would be, before the
        // started intent is read.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Clear-top is expected as the only flag, so any activities above an existing MainActivity
        // are closed.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, home.getFlags());
        assertTrue(activity.isFinishing()); }

    @Test
    public void withoutItsExtrasItSendsTheUserHomeWithAnError() {
        // An empty intent has neither FOLDER_PATH nor VIDEO_FILENAME.
        Intent home = shadowOf(open(new Intent())).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("An problem has occurred!", home.getStringExtra("ERROR_MESSAGE")); }
}
