/*
 * Receives text shared from other apps and turns it into a download. It starts the ads SDK and
 * accepts only "text/plain" shares. It takes a URL from the text with MainActivity.returnHttpsURL.
 * If MainActivity.checkRedditURL accepts that URL, it opens DownloadingActivity with
 * CLEAR_INTENT_STACK set. Any other outcome opens MainActivity, and in every case this activity
 * finishes.
 */
package com.example.redditdownloader;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.util.Objects;

public class UrlReceiveActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_url_recieve);

        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });

        Intent intent = getIntent();
        String type = intent.getType();
        // Objects.equals also handles a null type, which is sent back like any other type.
        if(!Objects.equals(type, "text/plain")) {
            goBack();
            finish();
            return; }

        String fullUrlToPost = intent.getStringExtra(Intent.EXTRA_TEXT);
        String urlToDownload = MainActivity.returnHttpsURL(fullUrlToPost);

        if(urlToDownload != null) {
            boolean isValidUrl = MainActivity.checkRedditURL(urlToDownload);
            if(isValidUrl) {
                Intent newIntent = new Intent(this, DownloadingActivity.class);
                newIntent.putExtra("URL_TO_DOWNLOAD", urlToDownload);
                newIntent.putExtra("CLEAR_INTENT_STACK", true);
                startActivity(newIntent); }
            else goBack();
        } else goBack();
        finish(); }



    /**
     * Unlike the goBack methods of the other activities, this one sets no error extra.
     */
    private void goBack(){
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent); }
}
