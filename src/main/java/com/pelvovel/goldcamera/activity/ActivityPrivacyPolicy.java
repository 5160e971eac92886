/*
 * Shows an info screen with a watermark switch, a version line and two buttons that swap the
 * screen over to a web view holding the privacy policy or the terms page. The header text doubles
 * as the screen state: "CAMERA" means the button list is showing, and any other title means a page
 * is open. The back icon reads that state to either close the activity or return to the list. The
 * switch reads and writes the shared AppState. onPause records whether a page was open, and
 * onResume restores the button list unless one was.
 */
package com.pelvovel.goldcamera.activity;

import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.pelvovel.cameraplus.sdk.userevent.BackEvent;
import com.pelvovel.goldcamera.AppState;
import com.pelvovel.goldcamera.GoldCamera;
import com.pelvovel.goldcamera.root.R;

import java.util.Locale;

public class ActivityPrivacyPolicy extends AbstractAppPauseActivity {

    private TextView privacyPolicyButton, termsButton, headerText, versionText;
    private WebView webView;
    private Switch watermarkSwitch;
    /**
     * Assigned only in onPause, and only to true, so once a page has been open at a pause it stays
     * true for the life of this activity.
     */
    private boolean webViewShownOnPause;
    private AppState appState;

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back event is reported after super.onBackPressed() has started finishing the
        // activity.
        GoldCamera.getInstance().getPlatform().getUserEventReporter().reportEvent(new BackEvent());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window feature must be requested before setContentView, or Android throws when the
        // feature is requested.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_privacy_policy);

        // Fetched once here; the switch listener below keeps writing to this same AppState
        // instance.
        appState = GoldCamera.getInstance().getAppState();

        final ImageView backButton = findViewById(R.id.img_ic_back);
        privacyPolicyButton = findViewById(R.id.textview_privacy_policy);
        termsButton = findViewById(R.id.textview_terms_conditions);
        headerText = findViewById(R.id.textview_headerText);
        versionText = findViewById(R.id.textview_version_details);
        webView = findViewById(R.id.webView);
        watermarkSwitch = findViewById(R.id.watermarkSwitch);

        // The initial state is set before the listener is attached, so loading the saved value
        // does not write it straight back to AppState.
        watermarkSwitch.setChecked(appState.isShowWatermark());
        watermarkSwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            appState.setShowWatermark(isChecked);
        });

        // Builds, for example, "v. 2.1, 42" when the user's device id is positive and "v. 2.1"
        // otherwise. Any exception is printed and leaves the version line as the layout defines
        // it.
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            if (GoldCamera.getInstance() != null && pInfo != null) {
                if (GoldCamera.getInstance().getUserRepository().getUser().getDeviceId() > 0) {
                    // Locale.US keeps the device id in ASCII digits whatever the device locale is.
                    versionText.setText(String.format(Locale.US, "v. %s, %d", pInfo.versionName, GoldCamera.getInstance().getUserRepository().getUser().getDeviceId()));
                } else {
                    versionText.setText(String.format("v. %s", pInfo.versionName));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        webView.getSettings().setLoadsImagesAutomatically(true);
        webView.getSettings().setJavaScriptEnabled(true);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        backButton.setOnClickListener(v -> {
            // The header text is compared as the list-state marker, so the titles set in the click
            // handlers must never equal "CAMERA".
            if (headerText.getText().equals("CAMERA")) {
                overridePendingTransition(0, 1);
                finish();
            } else {
                // Returning to the list only hides the web view, so the loaded page stays in it.
                webView.setVisibility(View.INVISIBLE);
                headerText.setText("CAMERA");
                privacyPolicyButton.setVisibility(View.VISIBLE);
                termsButton.setVisibility(View.VISIBLE);
            }
        });

        // Each click switches to page mode, sets the title and starts loading the page. It then
        // installs a WebViewClient that loads any followed link in this same view rather than
        // handing it to another app.
        privacyPolicyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                privacyPolicyButton.setVisibility(View.INVISIBLE);
                termsButton.setVisibility(View.INVISIBLE);
                headerText.setText("Privacy Policy");
                webView.loadUrl("https://docs.example/privacypolicy.html");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        // Returning true tells the WebView that the URL was handled by the loadUrl
                        // call just made.
                        return true;
                    }
                });
            }
        });

        // Mirrors the privacy handler with a different title and page.
        termsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                webView.setVisibility(View.VISIBLE);
                privacyPolicyButton.setVisibility(View.INVISIBLE);
                termsButton.setVisibility(View.INVISIBLE);
                headerText.setText("Terms & Conditions");
                webView.loadUrl("https://docs.example/termsofuse.html");
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        view.loadUrl(url);
                        return true;
                    }
                });
            }
        });
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // The check runs on every pause, so a page left open at any pause keeps the flag set.
        if (webView.getVisibility() == View.VISIBLE) {
            webViewShownOnPause = true;
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // onResume also runs right after onCreate, so the first display shows the button list.
        if (!webViewShownOnPause) {
            webView.setVisibility(View.INVISIBLE);
            privacyPolicyButton.setVisibility(View.VISIBLE);
            termsButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Re-hides the status and navigation bars each time the window regains focus, because
        // leaving the window can bring the system bars back.
        if(hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN);

        }
    }
}
