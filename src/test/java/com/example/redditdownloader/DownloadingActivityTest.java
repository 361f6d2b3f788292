/*
 * Tests DownloadingActivity against a RedditServer that serves either the stubs/reddit sample or a
 * temporary folder built per test. download starts the activity with an address as MainActivity
 * would and answers its storage request with a grant or a denial. It then runs the task on the
 * paused executor and idles the main looper so the task's results land. post writes a post page
 * holding a chosen line and copies the sample's video and audio under the names asked for, giving
 * each failure its own post. The tests check the saved MP4's tracks, the progress log, the cleanup
 * of app files, the media scan broadcast, and the error each failure sends back.
 */
package com.example.redditdownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import reddit.RedditServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadingActivityTest {
    static final File SAMPLE = new File("stubs/reddit");
    static final String SAMPLE_POST = "https://www.reddit.com/r/videos/comments/k3abc1/sample_post/";
    /**
     * The sample's media folder supplies DASH_720 and audio, which post copies into built posts.
     */
    static final File SAMPLE_MEDIA = new File(SAMPLE, "v.redd.it/x7sample123");

    @Rule public TemporaryFolder temp = new TemporaryFolder();
    final PausedExecutorService executor = new PausedExecutorService();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * The folder where the tests expect saved videos: Movies/RedditVideos on external storage.
     */
    final File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "RedditVideos");

    @Before
    public void runTasksOnExecutor() {
        // Set before each test, so AsyncTask work waits until download calls executor.runAll.
        ShadowPausedAsyncTask.overrideExecutor(executor); }

    /** Starts the download as MainActivity does, lets the user answer the storage request, and runs the task to its end. */
    DownloadingActivity download(File hosts, String url, boolean grant) throws IOException {
        // The server is open only inside this block, so all of the task's network requests must
        // finish before runAll returns. Closing it restores the proxy and certificate settings.
        try(RedditServer ignored = new RedditServer(hosts)) {
            DownloadingActivity activity = Robolectric.buildActivity(DownloadingActivity.class,
                    new Intent(app, DownloadingActivity.class).putExtra("URL_TO_DOWNLOAD", url)).setup().get();
            // The activity must have asked for permission during setup. Otherwise
            // getLastRequestedPermission is null and this line throws.
            String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
            if(grant)
                shadowOf(app).grantPermissions(permissions);
            else
                shadowOf(app).denyPermissions(permissions);
            // Both the shadow's permission state and the callback carry the same answer, so checks
            // of either kind agree.
            activity.onRequestPermissionsResult(112, permissions, new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
            executor.runAll();
            shadowOf(Looper.getMainLooper()).idle();
            return activity; } }

    /** A post in a folder of its own: its page holds pageLine, and its media are the sample's where asked for. */
    String post(String id, String pageLine, String videoName, boolean sound) throws IOException {
        File hosts = temp.getRoot();
        FileUtils.writeStringToFile(new File(hosts, "www.reddit.com/r/videos/comments/" + id + "/post/index.html"),
                "<html>\n" + pageLine + "\n</html>\n", StandardCharsets.UTF_8);
        // A null videoName leaves the video out, so its fetch answers 404. The bytes are the
        // sample's DASH_720 whatever name they are saved under.
        if(videoName != null)
            FileUtils.copyFile(new File(SAMPLE_MEDIA, "DASH_720"), new File(hosts, "v.redd.it/" + id + "/" + videoName));
        if(sound)
            FileUtils.copyFile(new File(SAMPLE_MEDIA, "audio"), new File(hosts, "v.redd.it/" + id + "/audio"));
        return "https://www.reddit.com/r/videos/comments/" + id + "/post/"; }

    @Test
    public void samplePostIsSavedWithVideoAndSound() throws IOException {
        DownloadingActivity activity = download(SAMPLE, SAMPLE_POST, true);
        File file = new File(saved, "x7sample123.mp4");

        Movie movie = MovieCreator.build(file.getPath());
        // Two tracks, video first and sound second, show that video and audio ended up in one
        // file.
        assertEquals(2, movie.getTracks().size());
        assertEquals("vide", movie.getTracks().get(0).getHandler());
        assertEquals("soun", movie.getTracks().get(1).getHandler());

        Intent completed = shadowOf(activity).getNextStartedActivity();
        assertEquals(CompletedActivity.class.getName(), completed.getComponent().getClassName());
        assertEquals(saved.getPath(), completed.getStringExtra("FOLDER_PATH"));
        assertEquals("x7sample123.mp4", completed.getStringExtra("VIDEO_FILENAME"));

        // Each step is added above the earlier ones, so the log reads newest first and ends with
        // the first step.
        assertEquals("Done!\nCleaning up...\nCombing the video and audio...\nDownloading the video and audio...\nGetting the ID...\n",
                activity.textView.getText().toString());
        assertEquals(100, activity.progressBar.getProgress());
        // After success the app's files folder must be empty, so the intermediate downloads were
        // removed.
        assertEquals(0, app.getFilesDir().list().length);
        // The first broadcast asks the media scanner to index the saved file by its file URI.
        Intent scan = shadowOf(app).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData()); }

    @Test
    public void idFromDashUrlAndPostWithoutSoundSavesTheVideo() throws IOException {
        // Here the ID comes from a dashUrl in JSON, the video is served as DASH_480.mp4, and there
        // is no audio. The saved file must be byte for byte the sample video.
        String url = post("d4sh01", "\"media\":{\"dashUrl\":\"https://v.redd.it/d4sh01/DASHPlaylist.mpd\"}", "DASH_480.mp4", false);
        DownloadingActivity activity = download(temp.getRoot(), url, true);
        assertTrue(FileUtils.contentEquals(new File(SAMPLE_MEDIA, "DASH_720"), new File(saved, "d4sh01.mp4")));
        assertEquals("d4sh01.mp4", shadowOf(activity).getNextStartedActivity().getStringExtra("VIDEO_FILENAME")); }

    /** Runs the download and checks that it sends the user back to MainActivity, which shows the error. */
    DownloadingActivity assertSentBackWith(String error, String url, boolean grant) throws IOException {
        DownloadingActivity activity = download(temp.getRoot(), url, grant);
        Intent back = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        // The returned intent is opened as a new MainActivity to check the text that screen
        // actually shows.
        assertEquals(error, MainActivityTest.open(back).errorText.getText().toString());
        // After any failure, cacheVideo.mp4 must not remain in the files folder.
        assertFalse(new File(app.getFilesDir(), "cacheVideo.mp4").exists());
        return activity; }

    @Test
    public void eachFailureSendsTheUserBackWithItsOwnError() throws IOException {
        // This instance is never started; it serves only to read the error strings.
        DownloadingActivity errors = new DownloadingActivity();
        assertSentBackWith(errors.ERROR_NO_ID_FOUND, post("n0id01", "<p>Only text here</p>", null, false), true);
        // The page names a video that the server lacks, so its fetch gets a 404 and the download
        // fails even though audio exists.
        assertSentBackWith(errors.ERROR_COULD_NOT_DOWNLOAD, post("n0v1d1", "content=\"https://v.redd.it/n0v1d1/DASH_720\"", null, true), true);

        // A folder named badf11.mp4 takes the path of an output named after the ID in the files
        // folder, so creating the video fails.
        assertTrue(new File(app.getFilesDir(), "badf11.mp4").mkdirs());
        assertSentBackWith(errors.ERROR_COULD_NOT_CREATE_VIDEO, post("badf11", "content=\"https://v.redd.it/badf11/DASH_720\"", "DASH_720", true), true);

        // A denied storage permission must give ERROR_COULD_NOT_SAVE_LOCALLY and leave no saved
        // file.
        DownloadingActivity denied = assertSentBackWith(errors.ERROR_COULD_NOT_SAVE_LOCALLY, post("n0perm", "content=\"https://v.redd.it/n0perm/DASH_720\"", "DASH_720", true), false);
        assertFalse(new File(saved, "n0perm.mp4").exists());
        // The user grants what saveToFolder asked for after the task ended.
        denied.onRequestPermissionsResult(123, shadowOf(denied).getLastRequestedPermission().requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // A non-empty folder at Movies/RedditVideos/badcp1.mp4 blocks the copy to that name, so
        // saving fails even with permission granted.
        assertTrue(new File(saved, "badcp1.mp4/in-the-way").mkdirs());
        assertSentBackWith(errors.ERROR_COULD_NOT_SAVE_LOCALLY, post("badcp1", "content=\"https://v.redd.it/badcp1/DASH_720\"", "DASH_720", true), true); }
}
