/*
 * Shows where a finished video was saved and offers three actions on it: sharing it, playing it
 * and opening its folder. onCreate reads the folder and file name extras that DownloadingActivity
 * passes. The button handlers rebuild the file from those two fields and hand other apps a content
 * URI with read permission. Back always returns to MainActivity.
 */
package com.example.redditdownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

public class CompletedActivity extends AppCompatActivity {
    private AdView mAdView;

    TextView filePathText;

    /**
     * Both are set only in onCreate from intent extras, and the click handlers rely on them; the
     * check below ends the activity when either is missing.
     */
    String folderPath;
    String videofileName;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_completed);

        folderPath = getIntent().getStringExtra("FOLDER_PATH");
        videofileName = getIntent().getStringExtra("VIDEO_FILENAME");

        // When either extra is null or empty, MainActivity is started with an error message and
        // this activity finishes.
        if(folderPath == null || folderPath.equals("") || videofileName == null || videofileName.equals("")){
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("ERROR_MESSAGE", "An problem has occurred!");
            startActivity(intent);
            finish();
            return; }


        mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        filePathText = findViewById(R.id.filepathTextCompled);

        // Example: folder ".../Movies/RedditVideos" and name "abc123.mp4" show "Saved at
        // .../Movies/RedditVideos/abc123.mp4".
        filePathText.setText("Saved at " + folderPath + "/" + videofileName); }



    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP removes the activities above an existing MainActivity in the task instead of
        // stacking another copy on top of them.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish(); }



    /** Other apps get a content URI from the manifest's FileProvider: a file URI would throw. */
    private Uri contentUri(File file) {
        return FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file); }

    public void openShare(View view) {
        Intent shareIntent = new Intent(Intent.ACTION_SEND).setType("video/mp4");
        Uri uriToVideo = contentUri(new File(folderPath, videofileName));
        shareIntent.putExtra(Intent.EXTRA_STREAM, uriToVideo);
        // Without this flag the receiving app cannot open the content URI.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(shareIntent, "Share video"));
    }

    public void playVideo(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri(new File(folderPath, videofileName)), "video/mp4");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent); }

    public void viewVideoInExplorer(View view) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Points at the folder rather than the file, with type "resource/folder"; startActivity
        // throws ActivityNotFoundException when no installed app handles that type.
        intent.setDataAndType(contentUri(new File(folderPath)), "resource/folder");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(intent); }
}
