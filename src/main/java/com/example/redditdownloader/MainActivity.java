/*
 * Takes an address the user types, pulls out the first http or https link, turns it into https
 * and, if its host is reddit.com or a subdomain of it, starts DownloadingActivity with it in the
 * URL_TO_DOWNLOAD extra; otherwise it shows one of two errors. An ERROR_MESSAGE extra in the
 * starting intent is shown on creation, which is how other screens report a failure back here.
 * downloadVideo reads the views that onCreate looks up, so onCreate must run first.
 */
package com.example.redditdownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity {
    final String ERROR_NO_URL = "Please enter the address of a Reddit post.";
    final String ERROR_NOT_REDDIT = "That is not the address of a Reddit post.";

    EditText urlText;
    TextView errorText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        urlText = findViewById(R.id.urlText);
        errorText = findViewById(R.id.errorText);

        // Set by the other activities when they send the user back here.
        errorText.setText(getIntent().getStringExtra("ERROR_MESSAGE")); }



    /**
     * The checks run in order: blank text first, then no link or a host that is not Reddit. Each
     * failure returns before any activity starts. Success clears the error text so a stale message
     * does not remain.
     */
    public void downloadVideo(View view) {
        String text = urlText.getText().toString();
        if(text.trim().equals("")) {
            errorText.setText(ERROR_NO_URL);
            return; }

        String urlToDownload = returnHttpsURL(text);
        if(urlToDownload == null || !checkRedditURL(urlToDownload)) {
            errorText.setText(ERROR_NOT_REDDIT);
            return; }

        errorText.setText("");
        Intent intent = new Intent(this, DownloadingActivity.class);
        intent.putExtra("URL_TO_DOWNLOAD", urlToDownload);
        startActivity(intent); }



    /**
     * Returns the first http:// or https:// address in the text, up to white space, as https://,
     * or null when there is none.
     */
    public static String returnHttpsURL(String text) {
        if(text == null)
            return null;
        Matcher matcher = Pattern.compile("https?://\\S+").matcher(text);
        if(!matcher.find())
            return null;
        return matcher.group().replaceFirst("^http://", "https://"); }

    public static boolean checkRedditURL(String url) {
        String host = Uri.parse(url).getHost();
        // The dot in ".reddit.com" accepts old.reddit.com but rejects notreddit.com, and
        // reddit.com.example.org fails both tests. getHost gives null for a text with no host, and
        // that counts as not Reddit.
        return host != null && (host.equals("reddit.com") || host.endsWith(".reddit.com")); }
}
