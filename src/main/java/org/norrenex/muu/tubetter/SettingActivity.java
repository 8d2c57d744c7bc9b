/*
 * Runs the settings screen. onCreate loads each toggle and the update interval from
 * SharedPreferencesUtil, and the values are written back only when the back key is pressed with a
 * valid interval. The interval is stored in milliseconds but edited in whole minutes, so each
 * direction converts by 60 * 1000. After saving, the background jobs are cancelled and scheduled
 * again with the new values. A separate button, shown only when the consent SDK reports an EEA or
 * unknown location, loads an ad consent form and passes the user's choice to
 * PersonalizedAdManager.
 */
package org.norrenex.muu.tubetter;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;

import java.net.MalformedURLException;
import java.net.URL;

import org.norrenex.muu.tubetter.service.TubetterJobService;
import org.norrenex.muu.tubetter.constants.MiscConstants;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

public class SettingActivity extends AppCompatActivity {
    private ToggleButton bootCheck;
    private ToggleButton notifyRunningCheck;
    private ToggleButton notifyErrorCheck;
    private ToggleButton displayViewAnal;
    private EditText updateIntervalText;
    private ToggleButton contentOnTap;

    /**
     * Kept as a field so the listener's onConsentFormLoaded can show the same form instance that
     * load() started fetching.
     */
    private ConsentForm consentForm;

    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        SharedPreferencesUtil util = SharedPreferencesUtil.getInstance();

        // Defaults apply when a key was never saved: boot start on, running notification off,
        // error notification on, content-tap intent off, view analytics on. The interval read
        // below loses its remainder through integer division, so 90000 ms shows as 1 minute.
        boolean bootStart = util.getBoolean(SharedPreferencesUtil.SERVICE_START_ON_BOOT, true);
        boolean notifyServiceRunning = util.getBoolean(SharedPreferencesUtil.NOTIFY_SERVICE_RUNNING, false);
        boolean notifyError = util.getBoolean(SharedPreferencesUtil.NOTIFY_ERROR, true);
        boolean sendIntentOnContentTap = util.getBoolean(SharedPreferencesUtil.SEND_INTENT_ON_CONTENT_CLICK, false);
        boolean displayViewAnalytics = util.getBoolean(SharedPreferencesUtil.DISPLAY_VIEW_ANALYTICS, true);
        util.getBoolean(SharedPreferencesUtil.DISPLAY_ESTIMATE_REVENUE, true);

        // stored in milliseconds, shown in minutes
        long updateInterval = util.getLong(SharedPreferencesUtil.UPDATE_INTERVAL, MiscConstants.DEFAULT_UPDATE_INTERVAL) / 1000 / 60;

        bootCheck                = (ToggleButton)findViewById(R.id.boot);
        bootCheck.setChecked(bootStart);

        notifyRunningCheck       = (ToggleButton)findViewById(R.id.notifyRunning);
        notifyRunningCheck.setChecked(notifyServiceRunning);

        notifyErrorCheck         = (ToggleButton)findViewById(R.id.notifyError);
        notifyErrorCheck.setChecked(notifyError);

        updateIntervalText       = (EditText)findViewById(R.id.updateInterval);
        updateIntervalText.setText(String.valueOf(updateInterval));

        contentOnTap = (ToggleButton) findViewById(R.id.contentOnTap);
        contentOnTap.setChecked(sendIntentOnContentTap);

        displayViewAnal = (ToggleButton) findViewById(R.id.contentDisplayViewAnalytics);
        displayViewAnal.setChecked(displayViewAnalytics);

        // The consent-update button appears only for EEA or unknown locations; GONE also removes
        // it from the layout, not just from view.
        boolean inEeaOrUnknown = ConsentInformation.getInstance(getApplicationContext()).isRequestLocationInEeaOrUnknown();
        findViewById(R.id.updateEea).setVisibility(inEeaOrUnknown ? View.VISIBLE: View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Pressing back is the only path that saves these settings; every other key goes to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            SharedPreferencesUtil util = SharedPreferencesUtil.getInstance();
            boolean debugEnable = util.getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false);
            // Below 15 minutes is refused unless DEBUG_ENABLE is set. A field that holds no
            // integer, empty included, is refused always.
            Integer minutes = null;
            // Text such as "abc" or "" makes valueOf throw, which leaves minutes null, and that
            // case is rejected just below.
            try {
                minutes = Integer.valueOf(updateIntervalText.getText().toString());
            } catch (NumberFormatException e) {
            }
            // Worked cases: "10" with debug off is refused, "10" with debug on is accepted, and
            // "15" is always accepted. Returning true consumes the back press, so the screen stays
            // open for correction.
            if (minutes == null || !debugEnable && minutes < 15) {
                AlertDialog.Builder builder = new AlertDialog.Builder(SettingActivity.this);
                // The dialog can't be dismissed by tapping outside; its OK button only closes it,
                // and the typed text stays in the field.
                builder.setCancelable(false);
                builder.setTitle(R.string.error);
                builder.setMessage(R.string.invalid_update_interval);
                builder.setPositiveButton(android.R.string.ok, null);

                final AlertDialog dialog = builder.create();
                dialog.show();
                return true;
            }

            // The same text that passed the check is parsed again as a long, so 15 is stored as
            // 900000 ms.
            util
                    .put(SharedPreferencesUtil.SERVICE_START_ON_BOOT, bootCheck.isChecked())
                    .put(SharedPreferencesUtil.NOTIFY_SERVICE_RUNNING, notifyRunningCheck.isChecked())
                    .put(SharedPreferencesUtil.NOTIFY_ERROR, notifyErrorCheck.isChecked())
                    .put(SharedPreferencesUtil.UPDATE_INTERVAL, Long.parseLong(updateIntervalText.getText().toString()) * 60 * 1000)
                    .put(SharedPreferencesUtil.SEND_INTENT_ON_CONTENT_CLICK, contentOnTap.isChecked())
                    .put(SharedPreferencesUtil.DISPLAY_VIEW_ANALYTICS, displayViewAnal.isChecked());

            // Cancelling before scheduling replaces the existing jobs, so the new interval and
            // flags are used.
            TubetterJobService.cancelJobs(getApplicationContext());
            TubetterJobService.schedule(getApplicationContext());

            // Returning true after finish keeps the default back handling from also acting on this
            // press.
            finish();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Builds a consent form offering personalized and non-personalized ads, then starts loading
     * it. The form is shown from the load callback, not here.
     */
    public void updateEeaAgr(View view) {

        URL privacyUrl = null;
        // The URL constructor declares the checked MalformedURLException, so the call has to sit
        // in a try block.
        try {
            privacyUrl = new URL("https://policy-host.example/privacy.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        consentForm = new ConsentForm.Builder(this, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {      //1. 同意ドキュメントを取得したときのイベント
                        consentForm.show();
                    }

                    @Override
                    public void onConsentFormOpened() {      //2. ユーザが同意ドキュメントをタップして開いた時のイベント
                    }

                    @Override
                    public void onConsentFormClosed(  //3. ユーザが同意ドキュメント閉じた時のイベント
                                                      ConsentStatus consentStatus,                  //3-1. ConsentStatusにユーザが選択した同意タイプが入ってくる
                                                      Boolean userPrefersAdFree) {                  //3-2. 広告削除オプションについて選んだ場合true/false, 前提条件を満たしてない場合、nullが入ってくる。
                        // Only the two explicit choices change the ad setting; any other status
                        // leaves the current setting as it is.
                        switch (consentStatus){
                            case PERSONALIZED:
                                (new PersonalizedAdManager(getApplicationContext())).updatePersonalized();
                                break;
                            case NON_PERSONALIZED:
                                (new PersonalizedAdManager(getApplicationContext())).updateNonPersonalized();
                                break;
                            default:
                                break;
                        }
                    }

                    @Override
                    public void onConsentFormError(String errorDescription) {        //4. 同意ドキュメントでエラーが発生した時のイベント
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();

        // load() fetches the form in the background. show() is called only from
        // onConsentFormLoaded, after the content is ready.
        consentForm.load();



    }
}
