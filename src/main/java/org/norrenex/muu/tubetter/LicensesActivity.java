/*
 * Shows the bundled open-source licenses page from the app's assets in a WebView; the Back key
 * closes the screen.
 */
package org.norrenex.muu.tubetter;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.webkit.WebView;

public class LicensesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        WebView webview = (WebView) findViewById(R.id.webView);
        webview.loadUrl("file:///android_asset/osslicenses.html");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the activity; every other key returns false without reaching super, so no
        // default key handling runs here.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                return true;
        }
        return false;
    }
}
