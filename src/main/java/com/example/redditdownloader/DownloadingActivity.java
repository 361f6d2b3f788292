/*
 * Downloads a shared post's video, adds its audio track when one exists, and saves the result
 * under the public Movies/RedditVideos folder. onCreate starts BackgroundProcess, which calls
 * getRedditPostID, downloadVideoAndSound, combineVideoAndSound and saveToFolder in that order on a
 * worker thread. Those steps share cache files in the app's files directory. Progress texts reach
 * the UI thread through a queue. Success opens CompletedActivity, and any failure deletes the
 * cache files and returns to MainActivity with an error text.
 */
package com.example.redditdownloader;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.coremedia.iso.boxes.Container;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FileUtils;

import pub.devrel.easypermissions.EasyPermissions;

public class DownloadingActivity extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {
    private AdView mAdView;

    /**
     * Both names start with a slash because they are appended straight to getFilesDir(), giving
     * paths like <files>/cacheVideo.mp4.
     */
    final String VIDEO_FILENAME_CACHE = "/cacheVideo.mp4";
    final String AUDIO_FILENAME_CACHE = "/cacheAudio.aac";
    /**
     * Tried in this order, and the first that downloads is kept, so the result is the highest
     * listed resolution the server answers. Each height appears with and without the ".mp4"
     * suffix.
     */
    final String[] allPossibleResolutionsVideo = {"DASH_1080", "DASH_1080.mp4", "DASH_720",  "DASH_720.mp4", "DASH_480", "DASH_480.mp4", "DASH_360", "DASH_360.mp4", "DASH_240", "DASH_240.mp4", "DASH_120", "DASH_120.mp4", "DASH_96", "DASH_96.mp4" };
    /**
     * Tried in order like the video list: "audio" first, then "DASH_audio.mp4".
     */
    final String[] allPossibleSoundFormats = {"audio", "DASH_audio.mp4"};

    /**
     * Base of every media URL; downloadVideoAndSound appends the post ID, a slash and a format
     * name.
     */
    static String DOWNLOAD_URL = "https://v.redd.it/";

    ProgressBar progressBar;
    TextView textView;
    /**
     * Holds every status line shown so far, newest first, so the text view is rebuilt whole on
     * each update.
     */
    String textStored = "";

    public final String ERROR_NO_ID_FOUND = "No ID found! This can occur if the Reddit post does not have a video. This also does not work if it is a embedded video like from Youtube/Twitch/Twitter etc.";
    public final String ERROR_COULD_NOT_DOWNLOAD = "Could not download the video, this can occur if it cannot find the correct video for some reason. Please email me with the URL to developer@app.example so I can take a closer look.";
    public final String ERROR_COULD_NOT_CREATE_VIDEO = "Something wrong has happened when it tried to create a video.";
    public final String ERROR_COULD_NOT_SAVE_LOCALLY = "Could not save the video locally, if you didn't allow the app to access storage. Please do since it needs it to be able to download. If you already have, please try again downloading.";

    /**
     * True only when the extra was set, as UrlReceiveActivity does; asyncTaskCompleted then adds
     * CLEAR_TOP to the CompletedActivity intent.
     */
    public boolean clearIntentStack = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_downloading);

        progressBar = findViewById(R.id.progressBar);
        textView = findViewById(R.id.downloadInfoText);

        String CHECK_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

        // Request code 112 differs from the 123 that saveToFolder asks with.
        ActivityCompat.requestPermissions(DownloadingActivity.this, new String[]{CHECK_PERMISSION}, 112);

        String urlToDownload = getIntent().getStringExtra("URL_TO_DOWNLOAD");
        clearIntentStack = getIntent().getBooleanExtra("CLEAR_INTENT_STACK",false);

        // A null or empty URL sends the user back with an empty error message, and no task runs.
        if(urlToDownload == null || urlToDownload.equals("")) {
            goBack("");
            return; }

        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);


        // The task starts only after the URL check, so neither onCancelled nor onPostExecute runs
        // for an empty request.
        BackgroundProcess thread = new BackgroundProcess();
        thread.execute(urlToDownload);
    }



    public static String getRedditPostID(String website){
        try{
            HttpsURLConnection client = (HttpsURLConnection) new URL(website).openConnection();
            client.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:63.0) Gecko/20100101 Firefox/63.0");
            InputStream in = client.getInputStream();
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is);
            String read;

            while ((read = br.readLine()) != null){
                int indexOf = read.indexOf("content=\"https://v.redd.it/");
                if(indexOf != -1){
                    int correctPos = indexOf + 27;
                    String substring1 = read.substring(correctPos);
                    String substring = read.substring(correctPos, (read.length() - substring1.length()) + substring1.indexOf("/"));
                    br.close();
                    return substring; } }
            br.close();
        } catch (IOException e) {
            e.printStackTrace(); }


        // A new connection is opened because the first pass has read its stream to the end or
        // failed.
        try{
            HttpsURLConnection client = (HttpsURLConnection) new URL(website).openConnection();
            client.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:63.0) Gecko/20100101 Firefox/63.0");
            InputStream in = client.getInputStream();
            InputStreamReader is = new InputStreamReader(in);
            BufferedReader br = new BufferedReader(is);
            String read;

            while ((read = br.readLine()) != null){
                int indexOf = read.indexOf("\"dashUrl\":\"https://v.redd.it/");
                if(indexOf != -1){
                    int correctPos = indexOf + 29;
                    String substring1 = read.substring(correctPos);
                    String substring = read.substring(correctPos, (read.length() - substring1.length()) + substring1.indexOf("/"));
                    br.close();
                    return substring; } }

            br.close();
        } catch (IOException e) {
            e.printStackTrace(); }

        return null;
    }

    /**
     * Writes the first video URL that opens to videoFilePath and the first audio URL that opens to
     * audioFilePath. It returns true in every path, so the caller judges success from the file
     * sizes. The URL is opened before the output stream, so a format that fails to open leaves the
     * file as it was.
     */
    public boolean downloadVideoAndSound(String idOfPost, String videoFilePath, String audioFilePath) {
        String videoURL = DOWNLOAD_URL + idOfPost + "/";
        for(String videoRes : allPossibleResolutionsVideo) {
            String urlToUse = videoURL + videoRes;
            // sample text: https://v.redd.it/m960dy3fie521/DASH_1080
            try (ReadableByteChannel readableByteChannel = Channels.newChannel(new URL(urlToUse).openStream());
                 FileOutputStream fileOutputStream = new FileOutputStream(videoFilePath)) {
                FileChannel fileChannel = fileOutputStream.getChannel();
                // Long.MAX_VALUE as the count makes transferFrom copy until the blocking stream
                // ends.
                fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
            } catch (IOException e) {
                e.printStackTrace(); continue; }
            // Reached only when the transfer finished without an exception, which stops the search
            // at the first working format.
            break; }

        for(String soundFormat : allPossibleSoundFormats) {
            String urlToUse = videoURL + soundFormat;
            // sample text: https://v.redd.it/m960dy3fie521/audio
            try (ReadableByteChannel readableByteChannel = Channels.newChannel(new URL(urlToUse).openStream());
                 FileOutputStream fileOutputStream = new FileOutputStream(audioFilePath)) {
                FileChannel fileChannel = fileOutputStream.getChannel();
                fileChannel.transferFrom(readableByteChannel, 0, Long.MAX_VALUE);
            } catch (IOException e) {
                e.printStackTrace(); continue; }
            break; }

        return true; }

    /**
     * Builds a new MP4 from the first track of each input, video first, and writes it to
     * filepathToSave. Returns false when an input can't be parsed or the output can't be written,
     * and true once writeContainer completes.
     */
    public boolean combineVideoAndSound(String filepathVideo, String filepathAudio, String filepathToSave){
        Movie videoMovie, audioMovie;
        try {
            videoMovie = MovieCreator.build(filepathVideo);
            audioMovie = MovieCreator.build(filepathAudio);
        } catch (IOException e) {
            e.printStackTrace();
            return false; }

        Movie fullMovie = new Movie();

        try {
            fullMovie.addTrack(new AppendTrack(videoMovie.getTracks().get(0)));
            fullMovie.addTrack(new AppendTrack(audioMovie.getTracks().get(0)));
        } catch (IOException e) {
            // An IOException while adding tracks is only printed, and the build goes on with the
            // tracks added so far.
            e.printStackTrace(); }

        Container outputFile = new DefaultMp4Builder().build(fullMovie);

        try (FileOutputStream fos = new FileOutputStream(filepathToSave)) {
            FileChannel fc = fos.getChannel();
            outputFile.writeContainer(fc);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false; }}


    /**
     * Does not finish this activity itself; CLEAR_TOP removes it when a MainActivity is already
     * below it in the task. An empty error string is passed on unchanged.
     */
    public void goBack(String error) {
        Intent intent = new Intent(this, MainActivity.class);

        intent.putExtra("ERROR_MESSAGE", error);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }
    /**
     * The file name includes ".mp4" and folderPath is the public folder, matching how
     * CompletedActivity joins them with a slash.
     */
    public void asyncTaskCompleted(String folderPath, String filename) {
        Intent intent = new Intent(this, CompletedActivity.class);

        intent.putExtra("FOLDER_PATH", folderPath);
        intent.putExtra("VIDEO_FILENAME", filename);

        if(clearIntentStack)
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(intent);
    }








    /**
     * The return value is inverted: true means permission is missing and was requested, or the copy
     * threw, which the caller treats as a failure.
     */
    private boolean saveToFolder(String getFilesPathVideo, String filenameVideo) {
        String[] perms = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        if (EasyPermissions.hasPermissions(this, perms)) {

            // The target is Movies/RedditVideos/<id>.mp4. An existing file of that name is deleted
            // first, so a repeated download replaces it.
            File saveFolder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "/RedditVideos");
            if (!saveFolder.exists())
                saveFolder.mkdirs();
            File todownload = new File(saveFolder.getPath() + "/" + filenameVideo + ".mp4");
            if (todownload.exists())
                todownload.delete();

            File copyFile = new File(getFilesPathVideo);

            try { FileUtils.copyFile(copyFile, todownload); }
            catch (IOException e) {
                e.printStackTrace(); return true; }

        } else {  EasyPermissions.requestPermissions(this, "We need this permission to be able to save the video", 123, perms); return true; }

        return false;
    }


    /**
     * Back does nothing here; the screen is left only through goBack or asyncTaskCompleted.
     */
    @Override
    public void onBackPressed() {}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied on this
        // activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this); }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {}

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        EasyPermissions.somePermissionPermanentlyDenied(this, perms); }













    /**
     * Progress goes 0, 25, 50, 75, 100, and each step's text is queued before its publishProgress.
     * On any failure the task sets causeOfError, calls cancel(true) and returns, so onCancelled
     * runs instead of onPostExecute.
     */
    public class BackgroundProcess extends AsyncTask<String, Integer,  Void> {
        /**
         * causeOfError is read by onCancelled, and filepath and redditID by onPostExecute.
         * onCancelled also uses redditID to name a cache file to delete.
         */
        String causeOfError = "", filepath = "", redditID = "";
        // One text a publishProgress, taken in order: a single field is overwritten by the next
        // step before the UI thread reads it.
        final Queue<String> textsToUpdate = new ConcurrentLinkedQueue<>();


        @Override
        protected Void  doInBackground(String... strings) {
            String urlToDownload = strings[0];

            textsToUpdate.add("Getting the ID...");
            publishProgress(0);



            // Catching Exception also covers the StringIndexOutOfBoundsException getRedditPostID
            // can throw; redditID then keeps "" and the check below fails.
            try { redditID = getRedditPostID(urlToDownload); }
            catch (Exception ignored) { }

            if(redditID == null || redditID.equals("")) {
                causeOfError = ERROR_NO_ID_FOUND;
                cancel(true);
                return null; }



            textsToUpdate.add("Downloading the video and audio...");
            publishProgress(25);




            if(!downloadVideoAndSound(redditID, getFilesDir() + VIDEO_FILENAME_CACHE, getFilesDir() + AUDIO_FILENAME_CACHE)) {
                causeOfError = ERROR_COULD_NOT_DOWNLOAD;
                cancel(true);
                return null; }
            // Sizes are rounded down to whole kilobytes, so a file under 1024 bytes counts as
            // missing: a 0-byte or 800-byte video ends the task here.
            long videoKB = new File(getFilesDir() + VIDEO_FILENAME_CACHE).length() / 1024;
            if(videoKB <= 0) {
                causeOfError = ERROR_COULD_NOT_DOWNLOAD;
                cancel(true);
                return null; }
            // A missing file has length 0. Audio under 1 KB means the video cache file is saved as
            // it is, with no combining.
            long audioKB = new File(getFilesDir() + AUDIO_FILENAME_CACHE).length() / 1024;
            if(audioKB <= 0) {
                textsToUpdate.add("Storing video...");
                publishProgress(50);
                if(saveToFolder(getFilesDir() + VIDEO_FILENAME_CACHE, redditID)) {
                    causeOfError = ERROR_COULD_NOT_SAVE_LOCALLY;
                    cancel(true);
                    return null; }
            }
            else {
                textsToUpdate.add("Combing the video and audio...");
                publishProgress(50);



                // The combined file is written to <files>/<id>.mp4 before saveToFolder copies it
                // out.
                boolean createdVideo = combineVideoAndSound(getFilesDir() + VIDEO_FILENAME_CACHE, getFilesDir() + AUDIO_FILENAME_CACHE, getFilesDir() + "/" + redditID + ".mp4");
                if(!createdVideo) {
                    causeOfError = ERROR_COULD_NOT_CREATE_VIDEO;
                    cancel(true);
                    return null; }

                if(saveToFolder(getFilesDir() + "/" + redditID + ".mp4", redditID)) {
                    causeOfError = ERROR_COULD_NOT_SAVE_LOCALLY;
                    cancel(true);
                    return null; } }




            // Must match the folder saveToFolder writes to, because onPostExecute passes it to
            // CompletedActivity.
            filepath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES).getPath() + "/RedditVideos";
            // Asks the media scanner to index the new file so gallery apps can list it.
            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filepath + "/" + redditID + ".mp4"))));



            textsToUpdate.add("Cleaning up...");
            publishProgress(75);



            // All three cache paths are deleted even if some were never written; delete on a
            // missing file just returns false.
            new File(getFilesDir() + VIDEO_FILENAME_CACHE).delete();
            new File(getFilesDir() + AUDIO_FILENAME_CACHE).delete();
            new File(getFilesDir() + "/" + redditID + ".mp4").delete();


            textsToUpdate.add("Done!");
            publishProgress(100);

            return null; }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each publishProgress is preceded by one add and the updates arrive in order, so poll
            // returns this step's text.
            String textToUpdate = textsToUpdate.poll();
            if(!textToUpdate.equals(""))
                updateText(textToUpdate);


            // values holds the one percentage passed to publishProgress: 0, 25, 50, 75 or 100.
            progressBar.setProgress(values[0]); }

        @Override
        protected void onCancelled() {
            // Runs on the UI thread in place of onPostExecute after cancel(true), once
            // doInBackground has returned.
            new File(getFilesDir() + VIDEO_FILENAME_CACHE).delete();
            new File(getFilesDir() + AUDIO_FILENAME_CACHE).delete();
            new File(getFilesDir() + "/" + redditID + ".mp4").delete();
            goBack(causeOfError); }

        @Override
        protected void onPostExecute(Void aVoid) { asyncTaskCompleted(filepath, redditID + ".mp4"); }

        public void updateText(String text) {
            // Prepends the new text. Example: "Getting the ID..." then "Downloading the video and
            // audio..." shows the download line above the ID line.
            textStored = text + "\n" + textStored;
            textView.setText(textStored); }

    }

}
