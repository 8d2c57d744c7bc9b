/*
 * Builds the app's main screen: five tabs, each backed by a fragment, with a FragmentTabHost and a
 * ViewPager kept on the same position through two listeners. Unless the "remove_advertising"
 * add-on is available, it runs the ad-consent check and loads a banner and an interstitial through
 * a shared PersonalizedAdManager. While the account, content, trigger and log models initialize, a
 * spinner dialog is shown, and the activity observes them until all four report ready. Each
 * onResume reads and advances counters in SharedPreferencesUtil, and these decide the
 * content-provider warning, the review offer and when the interstitial is shown. The options menu
 * opens settings, add-ons, an about dialog (ten image taps toggle debug mode) and a log-mailing
 * intent.
 */
package org.norrenex.muu.tubetter;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTabHost;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.ads.consent.ConsentForm;
import com.google.ads.consent.ConsentFormListener;
import com.google.ads.consent.ConsentInfoUpdateListener;
import com.google.ads.consent.ConsentInformation;
import com.google.ads.consent.ConsentStatus;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.fragment.ActivityLogFragment;
import org.norrenex.muu.tubetter.fragment.BothAccountListFragment;
import org.norrenex.muu.tubetter.fragment.ContentListFragment;
import org.norrenex.muu.tubetter.fragment.PostHistoryFragment;
import org.norrenex.muu.tubetter.fragment.TriggerListFragment;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.LogModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

/**
 * Receives item clicks from the trigger and account list fragments as their Listener, and model
 * change notifications as an Observer while it waits for initialization.
 */
public class MainActivity extends AppCompatActivity implements
        TriggerListFragment.Listener, BothAccountListFragment.Listener, Observer{

    /**
     * Matched in onRequestPermissionsResult to recognise the storage request made when debug mode
     * is switched on.
     */
    private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1235;

    /**
     * Tab label per position 0 to 4. Its size also sets PagerAdapter.getCount, so the icon and
     * fragment maps must have an entry for every key here.
     */
    private static final SparseIntArray INDICATOR_MAP = new SparseIntArray(){
        {
            put(0, R.string.trigger_indicator);
            put(1, R.string.content_indicator);
            put(2, R.string.account_indicator);
            put(3, R.string.post_history_indicator);
            put(4, R.string.activity_log_indicator);
        }
    };

    /**
     * Icon per tab position, looked up with the same index as the label when onCreate builds each
     * tab widget.
     */
    private static final SparseIntArray INDICATOR_ICON_MAP = new SparseIntArray(){
        {
            put(0, R.drawable.trigger);
            put(1, R.drawable.video);
            put(2, R.drawable.account);
            put(3, R.drawable.post);
            put(4,R.drawable.activity);
        }
    };

    /**
     * Fragment class per page position. PagerAdapter.getItem instantiates these by reflection, so
     * each one needs a public no-argument constructor.
     */
    private static final SparseArray<Class<?>> FRAGMENT_CLASS_MAP = new SparseArray<Class<?>>(){
        {
            put(0, TriggerListFragment.class);
            put(1, ContentListFragment.class);
            put(2, BothAccountListFragment.class);
            put(3, PostHistoryFragment.class);
            put(4, ActivityLogFragment.class);
        }
    };


    /**
     * The tab host only draws the tab bar, because its tabs hold empty placeholder fragments. The
     * pager shows the real pages, and the listeners set in onCreate keep the two on the same
     * index.
     */
    private FragmentTabHost tabHost;
    private ViewPager viewPager;
    private AdView mAdView;
    /**
     * Non-null only while the initialization spinner is up. It is set back to null after dismissal
     * so that later checks skip it.
     */
    private ProgressDialog progress;
    private InterstitialAd interstitial;
    /**
     * Counts taps on the about image. Because it is a field, the count carries over when the about
     * dialog is closed and opened again.
     */
    private int count = 0;
    /**
     * Kept in a field so that the form's own onConsentFormLoaded callback can reach it and show
     * it.
     */
    private ConsentForm consentForm;
    /**
     * Builds every AdRequest for the banner, interstitial and exit dialog, and is updated by the
     * consent callbacks so that later requests follow the user's choice.
     */
    private PersonalizedAdManager adManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Created before the consent request, because the consent callbacks and every ad request
        // below use it.
        adManager = new PersonalizedAdManager(
                getApplicationContext());
        ConsentInformation consentInformation = ConsentInformation.getInstance(this);
        String[] publisherIds = {"pub-0000000000000000"};
        // The update is asynchronous, and the ad loads below do not wait for it. The first
        // requests therefore use whatever state adManager starts with.
        consentInformation.requestConsentInfoUpdate(publisherIds, new ConsentInfoUpdateListener() {
            @Override
            public void onConsentInfoUpdated(ConsentStatus consentStatus) {
                // User's consent status successfully updated.
                ConsentInformation consentInformation = ConsentInformation.getInstance(getApplicationContext());
                // Only users in the EEA or of unknown location go through consent. A status that
                // is already decided leaves adManager as it is, and UNKNOWN loads a form. The
                // field is assigned before load() so the loaded callback can show it.
                if(consentInformation.isRequestLocationInEeaOrUnknown()){
                    switch (consentStatus){
                        case PERSONALIZED:
                        case NON_PERSONALIZED:
                            break;
                        case UNKNOWN:
                            consentForm = makeConsentForm(MainActivity.this);
                            consentForm.load();
                            break;
                    }
                }else{
                    // Outside the EEA no form is needed, and adManager is told to build requests
                    // for that case.
                    adManager.updateNonEea();
                }
            }

            // On failure nothing is changed, and ads keep using adManager's current state.
            @Override
            public void onFailedToUpdateConsentInfo(String s) {
                // User's consent status failed to update.
            }
        });




        ///////////////////////////////////////////////////////////////////////////////////////////
        // 広告の処理
        ///////////////////////////////////////////////////////////////////////////////////////////
        if (!AdditionalFunctionManager.getInstance().isAvailable("remove_advertising")) {
            // Banner
            mAdView = (AdView) findViewById(R.id.adView);
            // Banner request built from the current consent state of adManager.
            AdRequest adRequest = adManager.makeAdRequest();
            mAdView.loadAd(adRequest);

            // 全画面
            interstitial = new InterstitialAd(this);
            interstitial.setAdUnitId(getString(R.string.interstitial_id));
            SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance();
            // The same counter is advanced in onResume, which resets it to 0 whenever it shows an
            // interstitial there.
            int viewCount = sp.getInt(
                    SharedPreferencesUtil.MAIN_ACTIVITY_VIEW_COUNT,
                    0);
            // At 10 or more, the first interstitial that loads is shown at once. After it closes,
            // the listener is swapped for one that only reloads, so later ads are preloaded and
            // left for onResume to show.
            if (viewCount >= 10) {
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        interstitial.show();
                    }

                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        // The listener is replaced before the reload, so the reloaded ad does not
                        // show itself as soon as it arrives.
                        interstitial.setAdListener(new AdListener() {
                            @Override
                            public void onAdClosed() {
                                super.onAdClosed();
                                interstitial.loadAd(adManager.makeAdRequest());
                            }
                        });
                        interstitial.loadAd(adManager.makeAdRequest());
                    }
                });
            } else {
                // Below 10 the ad is only preloaded, and each close reloads it for the next show
                // from onResume.
                interstitial.setAdListener(new AdListener() {
                    @Override
                    public void onAdClosed() {
                        super.onAdClosed();
                        interstitial.loadAd(adManager.makeAdRequest());
                    }
                });
            }
            // Starts the first load in both branches, and the listener set above decides whether
            // the ad shows itself.
            interstitial.loadAd(adManager.makeAdRequest());
        } else {
            // With the add-on available, the banner view is hidden and no ad is loaded.
            View view = findViewById(R.id.adView);
            view.setVisibility(View.GONE);
        }

        // ViewPagerとPagerAdapterを作成し、紐付ける
        PagerAdapter adapter = new PagerAdapter(getSupportFragmentManager());
        viewPager = (ViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(adapter);

        // TabHostとFragmentを紐付ける
        tabHost = (FragmentTabHost) findViewById(android.R.id.tabhost);
        // Tabs are attached to R.id.container with a plain Fragment placeholder. The visible
        // content comes from the ViewPager.
        tabHost.setup(this, getSupportFragmentManager(), R.id.container);
        // タブを作成
        for (int i =0; i < adapter.getCount(); i++) {
            // Each tab tag is its position as a string, and onTabChanged parses it back into a
            // page index.
            tabHost.addTab(
                    tabHost.newTabSpec(String.valueOf(i)).setIndicator(
                        createTabWigdet(INDICATOR_ICON_MAP.get(i), getString(INDICATOR_MAP.get(i)))),
                        Fragment.class,
                        null);
        }


        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // This relies on every tag being numeric, as the loop above creates them.
                final int position = Integer.valueOf(tabId);
                viewPager.setCurrentItem(position);
            }
        });

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // Page swipes move the selected tab, mirroring the tab listener above.
                tabHost.setCurrentTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });


        // Modelの初期状態を待っているよ。
        waitModelInitialize();
    }

    /**
     * Builds the consent form with a fixed privacy URL. If that URL were malformed, privacyUrl
     * would stay null and be passed on as is. The listener shows the form once it has loaded,
     * which depends on the consentForm field having been assigned first.
     */
    private ConsentForm makeConsentForm(Context context) {
        URL privacyUrl = null;
        try {
            privacyUrl = new URL("https://app-policy.example/pp.html");
        } catch (MalformedURLException e) {
            e.printStackTrace();
            // Handle privacy policy URL exception.
        }
        return new ConsentForm.Builder(context, privacyUrl)
                .withListener(new ConsentFormListener() {
                    @Override
                    public void onConsentFormLoaded() {
                        consentForm.show();
                    }
                    @Override
                    public void onConsentFormOpened() {}

                    @Override
                    public void onConsentFormClosed(
                            ConsentStatus consentStatus, Boolean userPrefersAdFree) {
                        // Only PERSONALIZED and NON_PERSONALIZED change adManager. Any other
                        // status, and the userPrefersAdFree flag, are ignored.
                        switch (consentStatus){
                            case PERSONALIZED:
                                adManager.updatePersonalized();
                                break;
                            case NON_PERSONALIZED:
                                adManager.updateNonPersonalized();
                                break;
                        }
                    }
                    @Override
                    public void onConsentFormError(String errorDescription) {}
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .build();
    }

    /**
     * Inflates the custom tab layout without a parent and fills it with the decoded icon bitmap
     * and the label. The image is cleared before the new bitmap is set.
     */
    private View createTabWigdet(int icon, String indicator){
        Context context = getApplicationContext();
        LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.custum_tab_widget,null);
        ImageView imageView = (ImageView)view.findViewById(R.id.icon);
        imageView.setImageDrawable(null);
        imageView.setImageBitmap(null);
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), icon);
        imageView.setImageBitmap(bitmap);
        TextView textView = (TextView)view.findViewById(R.id.text);
        textView.setText(indicator);
        return view;
    }

    /**
     * Shows the spinner, registers for all four models and then checks at once. Without that last
     * check, models that were already initialized before registration would never notify, and the
     * spinner would stay up.
     */
    private void waitModelInitialize(){
        // Modelの取得
        AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
        TriggerModel triggerModel = ModelLocator.getInstance().getModel(Model.TRIGGER);
        LogModel logModel = ModelLocator.getInstance().getModel(Model.LOG);
        // ProgressDialog
        progress = new ProgressDialog(this);
        progress.setTitle(getString(R.string.wait_model_init_dialog_title));
        progress.setMessage(getString(R.string.wait_model_init_dialog_message));
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.show();
        // アカウントの取得完了チェック
        accountModel.addObserver(this);
        contentModel.addObserver(this);
        triggerModel.addObserver(this);
        logModel.addObserver(this);
        this.isFinishedModelInitialize();
    }

    /**
     * Synchronized, so the direct call and calls from update cannot run the deregistration and
     * dismissal at the same time.
     */
    private synchronized void isFinishedModelInitialize(){
        // Modelの取得
        AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
        TriggerModel triggerModel = ModelLocator.getInstance().getModel(Model.TRIGGER);
        LogModel logModel = ModelLocator.getInstance().getModel(Model.LOG);
        // All four models must be ready. Until then the spinner stays and observers remain, and
        // each notification repeats this check.
        if(accountModel.isInitialized() && contentModel.isInitialized()
                && triggerModel.isInitialized() && logModel.isInitialized()){
            accountModel.deleteObserver(this);
            contentModel.deleteObserver(this);
            triggerModel.deleteObserver(this);
            logModel.deleteObserver(this);
            // A later pass finds progress already null and does not dismiss again.
            if(progress != null){
                progress.dismiss();
                progress = null;
            }
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Any change in any observed model, whatever its argument, just re-runs the readiness
        // check.
        this.isFinishedModelInitialize();
    }

    @Override
    public void onPause(){
        // The banner is paused before super.onPause and resumed after super.onResume.
        if(mAdView != null){
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This stays false when the account model is not yet initialized, and that also blocks the
        // interstitial branch further down.
        boolean contentProvider = false;
        if(ModelLocator.getInstance()
                .<AccountModel>getModel(Model.ACCOUNT).isInitialized()){
            // コンテントプロバイダのアカウントが登録されているか確認する
            AccountModel accountModel = ModelLocator.getInstance()
                    .getModel(Model.ACCOUNT);
            // A single account of category CONTENT is enough to count as a content provider.
            for(AccountInfo info : accountModel.getAccounts()){
                if(info.getCategory() == AccountCategory.CONTENT){
                    contentProvider = true;
                    break;
                }
            }

            // The flag is read, then cleared straight away on this pass, whichever dialog follows.
            boolean firstOnVer20 = SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.FIRST_ON_VER20, true);
            SharedPreferencesUtil.getInstance().put(SharedPreferencesUtil.FIRST_ON_VER20, false);
            // With no content account a warning is shown. Otherwise the new-features dialog
            // appears only when the flag was still true.
            if(!contentProvider){
                AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                alert.setTitle(R.string.warn);
                alert.setMessage(R.string.no_content_provider);
                alert.setPositiveButton(android.R.string.ok, null);
                alert.create().show();
            }else{
                if(firstOnVer20){
                    AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
                    alert.setTitle(R.string.ver20_new_title);
                    alert.setMessage(R.string.ver20_new_msg);
                    alert.setPositiveButton(android.R.string.ok, null);
                    alert.create().show();
                }
            }
        }

        if(mAdView != null){
            mAdView.resume();
        }

        // Set when the review offer is shown, so the interstitial is not shown on the same resume.
        boolean offerReview = false;
        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance();
        // A stored false, written by the dialog's dontShow button, turns the review offer off for
        // good. The default of true keeps it on.
        if (sp.getBoolean(
                SharedPreferencesUtil.NEVER_SHOW_REVIEW_OFFER,
                true)) {
            // Defaults to 1. A stored value of 20 shows the offer and stores 1 again, so the offer
            // comes back every 20 resumes: for example, reads 1, 2, … 20 give one offer on the
            // 20th resume.
            int viewCountForReview = sp.getInt(
                    SharedPreferencesUtil.MAIN_ACTIVITY_VIEW_COUNT_FOR_REVIEW,
                    1);
            if (viewCountForReview >= 20) {
                // レビューのお願いをダイアログで表示する
                showReviewOfferDialog();
                viewCountForReview = 0;
                offerReview = true;
            }
            sp.put(
                    SharedPreferencesUtil.MAIN_ACTIVITY_VIEW_COUNT_FOR_REVIEW,
                    viewCountForReview + 1);
        }

        // Interstitial handling runs only without the add-on and when no review offer was shown on
        // this resume.
        if (!AdditionalFunctionManager.getInstance().isAvailable("remove_advertising") && !offerReview) {
            int triggerModifyCount = sp.getInt(
                    SharedPreferencesUtil.TRIGGER_MODIFY_COUNT,
                    0
            );

            int viewCount = sp.getInt(
                    SharedPreferencesUtil.MAIN_ACTIVITY_VIEW_COUNT,
                    0
            );

            // When TRIGGER_MODIFY_COUNT is exactly 2, that count is reset and this resume shows no
            // interstitial, though the view counter still advances below.
            if (triggerModifyCount == 2) {
                // トリガーの更新回数をリセットする
                sp.put(SharedPreferencesUtil.TRIGGER_MODIFY_COUNT, 0);
            } else if (contentProvider && viewCount > 5){
                // コンテントプロバイダが１つ以上登録されていて、画面を表示した回数が５回を超えたら、全画面広告を表示する
                if (interstitial != null) {
                    if (interstitial.isLoaded()) {
                        interstitial.show();
                    }
                }
                viewCount = 0;
            }
            // Stores the advanced count. This is the value onCreate later compares with 10.
            sp.put(SharedPreferencesUtil.MAIN_ACTIVITY_VIEW_COUNT, viewCount + 1);
        } else {
            // Hides the banner in every case where the interstitial branch above is skipped.
            View view = findViewById(R.id.adView);
            view.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without the add-on, Back opens the exit dialog, whose OK button finishes the activity.
        // With the add-on, Back finishes the activity directly.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            if (!AdditionalFunctionManager.getInstance().isAvailable("remove_advertising")) {
                showAstaAdsDialog();
                // The dialog decides; passing the key on would finish the screen behind it.
                return true;
            } else {
                finish();
            }
        }
        return super.onKeyDown(keyCode, event);
    }


    @Override
    protected void onDestroy(){
        // The banner is destroyed only if it was created, that is, without the add-on.
        super.onDestroy();
        if(mAdView != null){
            mAdView.destroy();
        }
        // Models that had not all finished initializing still hold this activity as observer.
        ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT).deleteObserver(this);
        ModelLocator.getInstance().<ContentModel>getModel(Model.CONTENT).deleteObserver(this);
        ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER).deleteObserver(this);
        ModelLocator.getInstance().<LogModel>getModel(Model.LOG).deleteObserver(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance();
        // A stored DEBUG_ENABLE of true switches the menu to its debug variant.
        if (sp.getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false)) {
            getMenuInflater().inflate(R.menu.menu_main_debug, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch(item.getItemId()){
            case R.id.action_settings:
                // Settings and the add-on screen are started as separate activities, and the
                // switch then falls through to the final return true.
                Intent i = new Intent().setClass(getApplicationContext(), SettingActivity.class);
                startActivity(i);
                break;
            case R.id.action_option:
                i = new Intent().setClass(getApplicationContext(), AdditionalFunctionActivity.class);
                startActivity(i);
                break;
            case R.id.action_about:
                // LayoutInflaterのインスタンスを取得
                LayoutInflater inflater = (LayoutInflater)getSystemService(
                        LAYOUT_INFLATER_SERVICE );
                // inflate　about_dialog.xml
                View layout = inflater.inflate(R.layout.about_dialog,
                        (ViewGroup)findViewById(R.id.about_dialog_root));
                // set version string to about_dialog
                TextView textVersion = (TextView)layout.findViewById(R.id.varsion_string);
                // Version name and code are fixed here, and the same values are placed in the log
                // mail body.
                textVersion.setText("3.0.0");
                TextView textVersionCode = (TextView)layout.findViewById(R.id.varsion_code);
                textVersionCode.setText(String.valueOf(65));

                // The open-source license link starts a separate activity while the about dialog
                // stays open.
                layout.findViewById(R.id.osslicense).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getApplicationContext(), LicensesActivity.class);
                        startActivity(intent);
                    }
                });

                // set twitter info to about_dialog
                MovementMethod movementMethod = LinkMovementMethod.getInstance();
                TextView textTwitter = (TextView)layout.findViewById(R.id.muuTwitter);
                textTwitter.setMovementMethod(movementMethod);
                String link = "<a href=\"" + getResources().getString(R.string.muu_twitter_url) + "\">" +
                        getResources().getString(R.string.muu_twitter_id) + "</a>";
                textTwitter.setText(Html.fromHtml(link));
                textTwitter = (TextView)layout.findViewById(R.id.aimarTwitter);
                textTwitter.setMovementMethod(movementMethod);
                link = "<a href=\"" + getResources().getString(R.string.aimar_twitter_url) + "\">" +
                        getResources().getString(R.string.aimar_twitter_id) + "</a>";
                textTwitter.setText(Html.fromHtml(link));
                // set privacy policy info to about_dialog
                TextView textView = (TextView)layout.findViewById(R.id.privacy_policy);
                textView.setMovementMethod(movementMethod);
                link = "<a href=\"" + getResources().getString(R.string.privacy_policy_url) + "\">Privacy Policy</a>";
                textView.setText(Html.fromHtml(link));

                // 画像を10回タップするとデバッグモードを切り替える
                layout.findViewById(R.id.about_image).setOnClickListener(new View.OnClickListener(){
                    @Override
                    public void onClick(View view){
                        count++;
                        if(count >= 10){
                            count = 0;
                            SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance();
                            boolean debugEnable = sp.getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false);
                            if(!debugEnable && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)){
                                // Marshmallow以上の場合、ログを残すために実行時パーミッションが必要ッ！！
                                showDebugDialogForMarshmallow();
                            }else{
                                debugEnable = !debugEnable;
                                sp.put(SharedPreferencesUtil.DEBUG_ENABLE, debugEnable);
                                showDebugDialog(debugEnable);
                            }
                        }
                    }
                });

                // ダイアログのビルドとリスナーを設定
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this);
                builder.setView(layout);
                builder.setTitle(R.string.about_dialog_title);
                builder.setPositiveButton("OK", null);
                builder.create().show();
                break;
            case R.id.action_sendmail:
                // ログを送信する
                String[] logdirs = new String[]{
                        Logger.logdir + Logger.ACTIVITY_FILENAME,
                        Logger.logdir + Logger.SERVICE_FILENAME
                };
                // Only log files that exist and are not empty are attached. Either file, both or
                // neither may qualify.
                ArrayList<Uri> logs = new ArrayList<>();
                for(String logdir : logdirs){
                    File log = new File(logdir);
                    if(log.exists() && (log.length() != 0)){
                        logs.add(Uri.fromFile(log));
                    }
                }

                // 添付ファイルがない場合、送信せずに終了する。
                if(logs.isEmpty()){
                    // With nothing to attach, an error dialog is shown and no mail intent is
                    // started.
                    builder =
                            new AlertDialog.Builder(this);
                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.setTitle(R.string.error);
                    builder.setMessage(getString(R.string.no_log_msg));
                    builder.create().show();
                    return false;
                }
                // implicit intent（ACTION_SENDMULTIPLE）インテントオブジェクトを作成
                Intent sendaddFileIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
                // 送り先のEmailアドレス
                String[] addressee = new String[] {"support@app.example"};
                // 件名
                String subject = "[Tubetter]Log";
                // メール本文にバージョンを記載
                String content = "3.0.0 " + String.valueOf(65);
                // MIMEタイプを指定
                sendaddFileIntent.setType("text/plain");
                // 送り先のメールアドレスを指定
                sendaddFileIntent.putExtra(Intent.EXTRA_EMAIL, addressee) ;
                // 件名を指定
                sendaddFileIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                // 本文を指定
                sendaddFileIntent.putExtra(Intent.EXTRA_TEXT, content);
                // 添付ファイル
                sendaddFileIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, logs);
                // アプリを起動
                startActivity(Intent.createChooser(sendaddFileIntent, "Send attachment with what app?"));
                // Returns directly, skipping the shared return true at the end.
                return true;
            default:
                // Unhandled items go to the superclass, which also covers the Home/Up action.
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Three cases: with permission already granted, debug mode is turned on directly. When
     * addPermission returns false, an explanation dialog asks first and requests the permission on
     * OK. When the permission is missing but addPermission returns true, it is requested with no
     * explanation.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void showDebugDialogForMarshmallow(){
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionsNeeded = new ArrayList<>();
            final List<String> permissionsList = new ArrayList<>();
            if (!addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                permissionsNeeded.add("Write External Storage");
            }
            if (permissionsList.size() > 0) {
                if (permissionsNeeded.size() > 0) {
                    // Need Rationale
                    String message = getString(R.string.need_debug_permission) + permissionsNeeded.get(0);
                    for (int i = 1; i < permissionsNeeded.size(); i++) {
                        message = message + ", " + permissionsNeeded.get(i);
                    }
                    new android.app.AlertDialog.Builder(MainActivity.this)
                            .setMessage(message)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                                                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                                    }
                                }
                            })
                            .setNegativeButton(android.R.string.cancel, null)
                            .create().show();
                    return;
                }
                requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
                        REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
                return;
            } else {
                SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance();
                sp.put(SharedPreferencesUtil.DEBUG_ENABLE, true);
                showDebugDialog(true);
            }
        }
    }

    /**
     * Adds the permission to the list whenever it is not granted. Returns false only when it is
     * missing and shouldShowRequestPermissionRationale is false, and otherwise true. An exception
     * is logged and true is returned, and by then the permission may or may not have been added.
     */
    private boolean addPermission(List<String> permissionsList, String permission) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    permissionsList.add(permission);
                    // Check for Rationale Option
                    if (!shouldShowRequestPermissionRationale(permission))
                        return false;
                }
            }catch (Exception e){
                Logger.put(e, false);
                return true;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            @NonNull String[] permissions,
            @NonNull int[] grantResults) {
        // The map starts with the storage permission marked as granted, so the check below reads
        // granted unless the returned results say otherwise.
        if (requestCode == REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS) {
            Map<String, Integer> perms = new HashMap<>();
            // Initial
            perms.put(Manifest.permission.WRITE_EXTERNAL_STORAGE, PackageManager.PERMISSION_GRANTED);
            // Fill with results
            for (int i = 0; i < permissions.length; i++)
                perms.put(permissions[i], grantResults[i]);
            // Check for WRITE_EXTERNAL_STORAGE
            if ((perms.get(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)) {
                SharedPreferencesUtil sp = SharedPreferencesUtil.getInstance();
                sp.put(SharedPreferencesUtil.DEBUG_ENABLE, true);
                showDebugDialog(true);
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Only informs the user. Callers have already stored the new DEBUG_ENABLE value.
     */
    private void showDebugDialog(boolean enable){
        AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
        alert.setTitle(R.string.info);
        if(enable){
            alert.setMessage(R.string.debug_mode_enable);
        }else{
            alert.setMessage(R.string.debug_mode_disable);
        }
        alert.setPositiveButton(android.R.string.ok, null);
        alert.create().show();
    }

    /**
     * The exit confirmation has its own banner, loaded with a fresh adManager request. It cannot
     * be cancelled from outside, so only OK, which finishes the activity, or Cancel closes it.
     */
    private void showAstaAdsDialog(){
        // LayoutInflaterのインスタンスを取得
        LayoutInflater inflater = (LayoutInflater)getSystemService(
                LAYOUT_INFLATER_SERVICE );
        // inflate　exit_confirm_dialog.xml
        View layout = inflater.inflate(R.layout.exit_confirm_dialog,
                (ViewGroup)findViewById(R.id.dialog_root));


        // 広告を表示
        AdView adView = (AdView)layout.findViewById(R.id.adView2);
        AdRequest adRequest = adManager.makeAdRequest();
        adView.loadAd(adRequest);


        // ダイアログのビルドとリスナーを設定
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setCancelable(false);
        builder.setTitle(R.string.exit_confirm);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                MainActivity.this.finish();
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null);
        builder.create().show();
    }

    /**
     * The dialog is created before the button listeners are set, so that the final reference can
     * be captured and dismissed by them. dontShow also stores the flag that onResume checks before
     * counting toward the next offer.
     */
    private void showReviewOfferDialog() {
        // LayoutInflaterのインスタンスを取得
        LayoutInflater inflater = (LayoutInflater)getSystemService(
                LAYOUT_INFLATER_SERVICE );
        // inflate
        View layout = inflater.inflate(
                R.layout.offer_review_dialog,
                (ViewGroup)findViewById(R.id.review_dialog_root));

        // evaluation
        MovementMethod movementMethod = LinkMovementMethod.getInstance();
        TextView linkText = (TextView)layout.findViewById(R.id.evaluation);
        linkText.setMovementMethod(movementMethod);
        String link = "<a href=\"https://play.google.com/store/apps/details?id=org.norrenex.muu.tubetter\">"
                + getString(R.string.review_offer_evaluate)
                + "</a>";
        linkText.setText(Html.fromHtml(link));

        // ダイアログのビルドとリスナーを設定
        AlertDialog.Builder builder =
                new AlertDialog.Builder(this);
        builder.setView(layout);
        builder.setTitle(getString(R.string.review_offer_title));
        builder.setNegativeButton(android.R.string.cancel, null);

        // Created here rather than through builder.show(), because the listeners below need the
        // Dialog instance.
        final Dialog dialog = builder.create();

        layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        layout.findViewById(R.id.dontShow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferencesUtil sp =
                        SharedPreferencesUtil.getInstance();
                sp.put(
                        SharedPreferencesUtil.NEVER_SHOW_REVIEW_OFFER,
                        false);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * トリガーの追加ボタンがクリックされた
     */
    public void onAddTriggerClicked(View v){
        // MODE_NEW true opens TriggerActivity with no trigger, for creating a new one.
        Intent intent = new Intent().setClass(getApplicationContext(), TriggerActivity.class);
        intent.putExtra(ArgumentKey.MODE_NEW, true);
        startActivity(intent);
    }

    /**
     * アカウントの追加ボタンがクリックされた
     */
    public void onAddAccountClicked(View v){
        // Starts account selection limited to the CONTENT category, the same category onResume
        // looks for.
        Intent intent = new Intent().setClass(getApplicationContext(), ChoiceAccountActivity.class);
        intent.putExtra(ArgumentKey.ACCOUNT_CATEGORY, AccountCategory.CONTENT);
        startActivity(intent);
    }

    /**
     * トリガーが選択された
     * @param info　選択されたトリガー
     */
    @Override
    public void onTriggerSelected(TriggerInfo info){
        // MODE_NEW false, together with the selected trigger, opens TriggerActivity for editing.
        Intent intent = new Intent().setClass(getApplicationContext(), TriggerActivity.class);
        intent.putExtra(ArgumentKey.MODE_NEW, false);
        intent.putExtra(ArgumentKey.TRIGGER, info);
        startActivity(intent);
    }

    /**
     * アカウントが選択された
     * @param info 選択されたアカウント
     */
    @Override
    public void onAccountSelected(AccountInfo info){
        // Accounts of type NONE or NOTIFICATION open no detail screen. Any exception while
        // starting the detail activity is logged and not rethrown.
        if(info.getType() != AccountType.NONE && info.getType() != AccountType.NOTIFICATION){
            try{
                Intent intent = new Intent().setClass(getApplicationContext(), AccountDetailActivity.class);
                intent.putExtra(ArgumentKey.ACCOUNT, info);
                startActivity(intent);
            }catch(Exception e){
                Logger.put(e);
            }
        }
    }

    /**
     * A static nested class, so it holds no reference to the activity. It reads the shared class
     * maps for its page count and for its fragments.
     */
    public static class PagerAdapter extends FragmentPagerAdapter {
        public PagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }
        @Override
        public int getCount() {
            // The page count follows INDICATOR_MAP, which is also what the tab loop in onCreate
            // iterates over.
            return INDICATOR_MAP.size();
        }

        @Override
        public Fragment getItem(int i) {
            try{
                // Each call creates a new fragment through the no-argument constructor. A missing
                // key or a failed instantiation is logged, and null is returned.
                return (Fragment)FRAGMENT_CLASS_MAP.get(i).newInstance();
            }catch(Exception e){
                Logger.put(e);
            }
            return null;
        }
    }
}
