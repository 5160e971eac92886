/*
 * Shows a full-screen web page for a feedback survey. The page can call Android.closeSurvey() from
 * JavaScript to close the screen. The page URL is built only after the Firebase app instance id
 * lookup completes: on success it gets "?id=<id>" appended, and on failure the bare link loads.
 */
package com.pelvovel.goldcamera.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.pelvovel.goldcamera.root.R;

import timber.log.Timber;

public class FeedbackActivity extends AbstractAppPauseActivity {

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        Window window = this.getWindow();
        // Makes the status bar fully transparent.
        window.setStatusBarColor(0x00000000);

        final WebView webView = findViewById(R.id.webview_web_main);
        webView.getSettings().setJavaScriptEnabled(true);

        // Exposed to page scripts as "Android"; only methods marked @JavascriptInterface are
        // callable from the page.
        webView.addJavascriptInterface(new WebInterface(this), "Android");

        // The lookup is asynchronous, so the web view stays empty until the task completes either
        // way.
        FirebaseAnalytics.getInstance(this).getAppInstanceId().addOnCompleteListener(task -> {
            String link = "https://feedback.example/";
            if (task.isSuccessful()) {
                link += "?id=" + task.getResult();
            } else {
                Timber.e("Failed to load app id.");
            }
            webView.loadUrl(link);
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

            // The action bar is hidden again each time focus returns, if the activity has one.
            if (getSupportActionBar() != null) {
                getSupportActionBar().hide();
            }
        }
    }

    /**
     * Bridge object that holds the activity so the page can finish it.
     */
    public static class WebInterface {
        private Activity activity;

        public WebInterface(Activity activity) {
            this.activity = activity;
        }

        @JavascriptInterface
        public void closeSurvey() {
            activity.finish();
        }
    }
}
