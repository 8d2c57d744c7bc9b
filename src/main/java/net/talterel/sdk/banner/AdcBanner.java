/*
 * Fetches pages of ad entries through an AdcController and turns one entry at a time into an HTML
 * banner handed to the receiver's AdcBannerListener callbacks. load() creates a Timer and
 * schedules RequestBannerListDataTimerTask, which posts to the UI thread and calls requestData;
 * the controller answers through the AdcXMLRequestListener methods. A non-empty page fills
 * dataList and schedules RandomAdTimerTask, once or every second. Each tick starts a worker thread
 * running randomAd, which downloads images, builds the page, posts the callback, removes what was
 * shown and asks for more data when stock runs low. The flags isPause, isJsonRequest and
 * isRandomAdStart, plus pageCount, are shared by these paths; pause(), a repeated load() and
 * stop() change them.
 */
package net.talterel.sdk.banner;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

import net.talterel.sdk.AdcConstants;
import net.talterel.sdk.AdcController;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.data.AdcBannerData;
import net.talterel.sdk.exception.AdcContextNullPointerException;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.http.AdcHttpClient;
import net.talterel.sdk.listener.AdcBannerListener;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;
import net.talterel.sdk.task.AdcImageDownloadTask;
import net.talterel.sdk.util.AdcLog;
import net.talterel.sdk.util.AdcUtils;
import net.talterel.sdk.util.ImageCache;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads banner ad lists and rotates the banners shown to the receiver object.
 */
public final class AdcBanner implements AdcConstants, AdcNetworkNotifyListener, AdcXMLRequestListener {
    /**
     * Selects the width written into chk_size of the generated page, 320 for BANNER and 300
     * otherwise, and is also handed to the controller's XML controller.
     */
    public enum BannerType {
        BANNER,
        RECTANGLE_BANNER
    }
    /**
     * ERROR_NETWORK is sent on timeout or no reachability, ERROR_NOT_FOUND on an empty first page
     * or a request error, and ERROR_NO_SUPPORT_IMAGE when the image cannot be turned into base64.
     */
    public enum BannerFailResult {
        ERROR_NETWORK,
        ERROR_NOT_FOUND,
        ERROR_NO_SUPPORT_IMAGE
    }

    /**
     * Copied into every AdcBannerData built by randomAd; it stays null until setTypeTag is called.
     */
    private String typeTag = null;

    /**
     * Created in init; it performs the list requests, holds the fetched entries and sends
     * impressions.
     */
    private AdcController ctrl;

    private BannerType bannerType;

    /**
     * Listener
     */
    private Object bannerReceiveObject;

    /**
     * Request guard: RequestBannerListDataTimerTask sets it before requesting, and every request
     * callback and stop() clear it, so only one list request is pending at a time.
     */
    private boolean isJsonRequest;

    /**
     * Working queue of entries to show; page one replaces it with a block-shuffled list, later
     * pages are appended, and randomAd removes entries as they are shown.
     */
    private ArrayList<AdcAdData> dataList;

    /**
     * 1 means the next non-empty response is treated as a first page; raised after each non-empty
     * page and reset to 1 on an empty later page, on error and by stop().
     */
    private int pageCount;

    /**
     * Rotation interval in one-second ticks, read in load(); 0 means one ad per load() with no
     * periodic task.
     */
    private int adReload;
    /**
     * Ticks left before the next rotation; pause() and stop() zero it so the next tick shows an ad
     * at once.
     */
    private int randomAdCount;

    /**
     * Null until load() and again after stop(); the Timer's own thread only posts work to
     * mHandler.
     */
    private Timer mainTimer;

    /**
     * Created on the thread that constructs the banner, which therefore needs a Looper; all task
     * bodies and listener calls run through it.
     */
    private Handler mHandler = new Handler();

    /**
     * While true both timer tasks return without work, but the timer keeps ticking.
     */
    private boolean isPause;
    /**
     * False until the first randomAd completes; it selects onAdcBannerDidFinishLoad or
     * onAdcBannerDidReceiveAd and turns on the tick countdown.
     */
    private boolean isRandomAdStart;

    /**
     * Creates a banner with the default properties.
     * @param receiveObject receiver of the banner (Activity or Listener)
     */
    public AdcBanner(final Object receiveObject, final BannerType bannerType) throws AdcSecurityException{
        // Sets the DEFAULT suffix, whereas the config constructor leaves the suffix of the config
        // it is given as it is.
        AdcConfig config = new AdcConfig();
        config.setPropertiesSuffix(PropertiesNumberEnum.DEFAULT.getSuffix());

        init(receiveObject, bannerType, config);
    }
    /**
     * Creates a banner with the given config.
     * @param receiveObject receiver of the banner (Activity or Listener)
     * @param config config to use, or null for a new one
     */
    public AdcBanner(final Object receiveObject, final BannerType bannerType,
                     final AdcConfig config) throws AdcSecurityException{
        // A null config is replaced by a new AdcConfig, on which no suffix is set here.
        init(receiveObject, bannerType, (config == null ? new AdcConfig() : config));
    }

    /**
     * Creates a banner that reads the given optional properties file.
     * @param receiveObject receiver of the banner (Activity or Listener)
     */
    public AdcBanner(final Object receiveObject, final BannerType bannerType,
                     final AdcController.OptionalPropertiesType optionLink) throws AdcSecurityException{
        // Passes a null config so the four-argument constructor creates a new one before setting
        // its suffix.
        this(receiveObject, bannerType, null, optionLink);
    }

    /**
     * Maps each OptionalPropertiesType to the PropertiesNumberEnum suffix of the same number, for
     * example OPTIONAL3 to OPTIONAL_FILE3, and writes it into the given config, which is changed
     * in place, or into a new one.
     */
    public AdcBanner(final Object receiveObject, final BannerType bannerType,
                     final AdcConfig config,final AdcController.OptionalPropertiesType optionLink) throws AdcSecurityException{
        AdcConfig baseconfig = (config == null ? new AdcConfig() : config);
        // optionLink must not be null, because switching on a null enum throws
        // NullPointerException.
        switch (optionLink){
            case DEFAULT:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.DEFAULT.getSuffix());
                break;
            case OPTIONAL1:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE1.getSuffix());
                break;
            case OPTIONAL2:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE2.getSuffix());
                break;
            case OPTIONAL3:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE3.getSuffix());
                break;
            case OPTIONAL4:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE4.getSuffix());
                break;
            case OPTIONAL5:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE5.getSuffix());
                break;
            case OPTIONAL6:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE6.getSuffix());
                break;
            case OPTIONAL7:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE7.getSuffix());
                break;
            case OPTIONAL8:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE8.getSuffix());
                break;
            case OPTIONAL9:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE9.getSuffix());
                break;
            case OPTIONAL10:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE10.getSuffix());
                break;
            case OPTIONAL11:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE11.getSuffix());
                break;
            case OPTIONAL12:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE12.getSuffix());
                break;
            case OPTIONAL13:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE13.getSuffix());
                break;
            case OPTIONAL14:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE14.getSuffix());
                break;
            case OPTIONAL15:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE15.getSuffix());
                break;
            case OPTIONAL16:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE16.getSuffix());
                break;
            case OPTIONAL17:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE17.getSuffix());
                break;
            case OPTIONAL18:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE18.getSuffix());
                break;
            case OPTIONAL19:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.OPTIONAL_FILE19.getSuffix());
                break;
            // Any constant not listed above falls back to the DEFAULT suffix.
            default:
                baseconfig.setPropertiesSuffix(PropertiesNumberEnum.DEFAULT.getSuffix());
                break;
        }

        init(receiveObject, bannerType, baseconfig);
    }

    /**
     * Shared setup for all constructors.
     */
    private void init(final Object bannerReceiveObject, final BannerType bannerType,
                      final AdcConfig config) throws AdcSecurityException{
        // The context is process-wide and set once; when none exists yet the receiver must be an
        // Activity to supply it, and a plain listener then gets AdcContextNullPointerException.
        if (AdcUtils.getContext() == null){
            if (bannerReceiveObject instanceof Activity){
                AdcUtils.setContext((Activity) bannerReceiveObject);
            }else {
                throw new AdcContextNullPointerException();
            }
        }

        // Each banner gets its own controller, told the banner type before any request is made.
        ctrl = new AdcController(config);
        ctrl.getXmlController().setBannerType(bannerType);
        this.bannerType = bannerType;

        this.bannerReceiveObject = bannerReceiveObject;
        isJsonRequest = false;
        isPause = false;
        isRandomAdStart = false;

        adReload = 0;
        randomAdCount = 0;
        // Starting at 1 makes the first successful response go through adcSort.
        pageCount = 1;

        // Prefetch the information icons shown on each banner
        if (ImageCache.getImageByte("http://img.banner-sdk.example/adimage/info.png")==null){
            // randomAd embeds this icon as base64 when ImageCache holds it and links to the URL
            // otherwise, so the result of this download only changes how the icon is embedded.
            new AdcImageDownloadTask(null).execute("http://img.banner-sdk.example/adimage/info.png");
        }
        // Same for the wide icon used by the expanded information panel.
        if (ImageCache.getImageByte("http://img.banner-sdk.example/adimage/info_l.png")==null){
            new AdcImageDownloadTask(null).execute("http://img.banner-sdk.example/adimage/info_l.png");
        }
    }

    /**
     * Synchronized with randomAd, which reads and trims dataList on a worker thread.
     */
    @Override
    public synchronized void onAdcXMLRequestSucceful() {
        // Handles three cases: an empty first page, an empty later page that wraps around to page
        // one, and a non-empty page that fills dataList.
        AdcLog.debug("onAdcXMLRequestSucceful["+ctrl.getAdDataList().size()+"]");
        // An empty first page reports ERROR_NOT_FOUND and schedules nothing, so no ad appears
        // until load() or stop() and load() run again.
        if (ctrl.getAdDataList().size()==0&&pageCount==1){
            AdcLog.debug("\u6700\u521d\u306e\u30da\u30fc\u30b8\u3067\u30c7\u30fc\u30bf\u7121\u3057");
            if (bannerReceiveObject instanceof AdcBannerListener){
                AdcBannerListener listener = (AdcBannerListener) bannerReceiveObject;
                listener.onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NOT_FOUND);
            }
        }else if (ctrl.getAdDataList().size()==0){
            // No more pages: start over from the first page
            AdcLog.debug("2\u30da\u30fc\u30b8\u76ee\u4ee5\u964d\u7121\u3057");
            pageCount = 1;
            // Cleared before scheduling the new request so that task's guard lets it through.
            isJsonRequest = false;
            ctrl.resetDataList();

            if (mainTimer!=null){
                mainTimer.schedule(new RequestBannerListDataTimerTask(), 0);
            }
        }else{
            AdcLog.debug("\u305d\u308c\u4ee5\u5916");

            if (pageCount==1) {
                // adcSort removes entries from the list it is given, and the first page replaces
                // any leftovers in dataList.
                dataList = adcSort(ctrl.getAdDataList());
            }else{
                // Later pages are appended unshuffled behind the entries still waiting.
                dataList.addAll(ctrl.getAdDataList());
            }

            pageCount++;

            // Show once when reloading is off, otherwise tick every second
            if (!isRandomAdStart){
                // Only before the first ad is shown; after that the running task keeps rotating
                // and new pages just refill dataList.
                if (mainTimer!=null){
                    if (adReload==0){
                        mainTimer.schedule(new RandomAdTimerTask(), 0);
                        AdcLog.verbose("1\u56de\u306e\u307f");
                    }else{
                        // Fixed-delay schedule with a 1000 ms period; RandomAdTimerTask counts
                        // these ticks against adReload.
                        mainTimer.schedule(new RandomAdTimerTask(), 0, 1000);
                        AdcLog.verbose("\u5b9a\u671f\u7684");
                    }
                }
            }
        }
        // Cleared on every outcome so the next RequestBannerListDataTimerTask can request again.
        isJsonRequest = false;
    }

    /**
     * Shuffles the list in consecutive blocks of up to five entries.
     */
    private ArrayList<AdcAdData> adcSort(ArrayList<AdcAdData> origin){
        // Lists of zero or one entry come back as the same object; longer ones are emptied and a
        // new list is returned.
        if (origin.size()<=1){
            return origin;
        }
        // Blocks hold at most five entries. For 12 entries: sortCount 5, ceil(12/5) = 3 passes of
        // 5, 5 and 2, each shuffled inside itself, so an entry moves at most four places.
        int sortCount = origin.size();
        if (sortCount>5){
            sortCount = 5;
        }
        double sortRepeatNum = Math.ceil((double) origin.size() / sortCount);

        ArrayList<AdcAdData> sortedDatalist = new ArrayList<AdcAdData>();

        for (int k = 0; k < sortRepeatNum; k++){
            ArrayList<AdcAdData> sortedData = new ArrayList<AdcAdData>();

            // The last block shrinks to whatever is left, the 2 in the example above.
            if (sortCount>origin.size()){
                sortCount = origin.size();
            }

            for (int i=0;i<sortCount;i++){
                AdcAdData adData = origin.remove(0);
                sortedData.add(adData);
            }

            Collections.shuffle(sortedData);
            sortedDatalist.addAll(sortedData);
        }
        return sortedDatalist;
    }

    @Override
    public void onAdcXMLRequestTimeout(Exception e) {
        // Reports ERROR_NETWORK but, unlike the error handler, keeps pageCount and the
        // controller's list.
        AdcLog.debug("onAdcXMLRequestTimeout");
        if (bannerReceiveObject instanceof AdcBannerListener){
            AdcBannerListener listener = (AdcBannerListener) bannerReceiveObject;
            listener.onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NETWORK);
        }
        isJsonRequest = false;
    }

    @Override
    public void onAdcXMLRequestError(Exception e) {
        // Reports ERROR_NOT_FOUND and restarts paging at page one; entries already in dataList
        // stay.
        AdcLog.debug("onAdcXMLRequestError");
        if (bannerReceiveObject instanceof AdcBannerListener){
            AdcBannerListener listener = (AdcBannerListener) bannerReceiveObject;
            listener.onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NOT_FOUND);
        }
        isJsonRequest = false;
        ctrl.resetDataList();
        pageCount = 1;
    }

    @Override
    public void onAdcRequestNotReachableStatusError() {
        // Also calls stop(), cancelling the timer, so nothing happens until load() is called
        // again.
        AdcLog.debug("onAdcRequestNotReachableStatusError");
        if (bannerReceiveObject instanceof AdcBannerListener){
            AdcBannerListener listener = (AdcBannerListener) bannerReceiveObject;
            listener.onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NETWORK);
        }
        stop();
    }


    /**
     * Applies to banners built after the call.
     */
    public void setTypeTag(String typeTag) {
        this.typeTag = typeTag;
    }

    /**
     * The first call (or the first after stop) starts fetching; later calls resume after pause().
     */
    public void load() {
        if (mainTimer==null){
            mainTimer = new Timer();

            // Needs the context set in init; the interval is stored per app media id, and a
            // missing key gives 0, meaning no rotation.
            SharedPreferences pref = AdcUtils.getContext().getSharedPreferences("ADC_AD_RELOAD", Context.MODE_PRIVATE);
            adReload = pref.getInt(AdcUtils.getAppMediaId(ctrl.getConfig()), 0);
            AdcLog.verbose("this.adReload:"+adReload);

            // Empties the controller's list before the first request of this run.
            ctrl.resetDataList();
            mainTimer.schedule(new RequestBannerListDataTimerTask(), 0);
        }else{
            isPause = false;
            // With rotation off no periodic task exists, so one more ad is scheduled; with
            // rotation on, the running task resumes and, since pause() zeroed the countdown, shows
            // an ad on its next tick.
            if (adReload==0){
                mainTimer.schedule(new RandomAdTimerTask(), 0);
            }
        }
    }

    /**
     * Has no effect before load(); the timer keeps ticking but both tasks return early while
     * paused.
     */
    public void pause() {
        if (mainTimer!=null){
            isPause = true;
            randomAdCount = 0;
        }
    }

    public void stop() {
        if (mainTimer!=null){
            // Drops the scheduled tasks; a later load() builds a new Timer and starts again from
            // page one.
            mainTimer.cancel();
            mainTimer = null;
        }
        isJsonRequest = false;
        isRandomAdStart = false;
        isPause = false;
        randomAdCount = 0;
        // Back to page one so the next response is shuffled and replaces dataList.
        pageCount = 1;
    }

    /**
     * Requests the ad list from the server.
     */
    public void requestData(){
        // The outcome arrives later through the AdcXMLRequestListener methods of this object.
        AdcLog.verbose("requestData");
        ctrl.requestDataList(this);
    }

    /**
     * Escapes a value for use inside a double-quoted JavaScript string in an inline script.
     */
    private static String escapeJsString(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '"': sb.append("\\\""); break;
                case '\'': sb.append("\\'"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '<': case '>': case '&': case '\u2028': case '\u2029':
                    sb.append(String.format("\\u%04x", (int) c));
                    break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Reorders the given array in place and returns it, so the entry's own banner list keeps the
     * new order.
     */
    private static JSONArray shuffleJsonArray (JSONArray array) throws JSONException {
        // Fisher-Yates shuffle in place
        Random r = new Random();
        // Each index i swaps with a random j in 0..i; for length 3, i=2 picks from 0..2, then i=1
        // from 0..1, and i=0 only swaps with itself.
        for (int i = array.length() - 1; i >= 0; i--)
        {
            int j = r.nextInt(i + 1);

            Object o = array.get(j);
            array.put(j, array.get(i));
            array.put(i, o);
        }

        return array;
    }

    /**
     * Runs on the Timer thread and only posts work to the UI thread, where the pause flag and
     * countdown are read.
     */
    private class RandomAdTimerTask extends TimerTask{
        /**
         * Threads started by this task take this lock in turn; calls coming from different tasks
         * are serialised by randomAd being synchronized.
         */
        private final Object lock = new Object();

        @Override
        public void run() {
            // Run on the UI thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isPause){
                        AdcLog.debug("RandomAdTimerTask pause!!!!");
                        return;
                    }

                    // Counts one tick. Before the first ad every tick goes on to randomAd;
                    // afterwards an ad is shown only when the count reaches zero or below.
                    randomAdCount--;
                    if (randomAdCount%5==0){
                        AdcLog.debug("randomAdCount:"+randomAdCount);
                    }
                    if (isRandomAdStart){
                        if (randomAdCount > 0) {
                            return;
                        }
                        // Restarts the countdown; with adReload 3 and ticks of 1000 ms, the count
                        // runs 2, 1, 0, so a new ad comes every 3 seconds.
                        randomAdCount = adReload;
                    }

                    // randomAd waits for the banner image downloads, so it runs on a worker thread
                    // and hands its listener calls back to this one.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (lock) {
                                randomAd();
                            }
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * Posts to the UI thread so the flag checks and the request run there.
     */
    private class RequestBannerListDataTimerTask extends TimerTask{
        /**
         * Threads entering requestData through this task take this lock in turn.
         */
        private final Object lock = new Object();
        @Override
        public void run() {
            // Run on the UI thread
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (isPause){
                        AdcLog.debug("RequestBannerListDataTimerTask pause!!!!");
                        return;
                    }

                    // A request is already pending, so this one is dropped; both the success path
                    // and the low-stock check can schedule this task.
                    if (isJsonRequest){
                        AdcLog.debug("JSON\u30ea\u30af\u30a8\u30b9\u30c8\u4e2d...");
                        return;
                    }else {
                        isJsonRequest = true;
                    }

                    synchronized (lock) {
                        requestData();
                    }
                }
            });
        }

    }

    /**
     * Picks an entry, builds its HTML, posts the listener call to the UI thread, then updates
     * dataList and may schedule another fetch; it blocks on image downloads and is run on worker
     * threads.
     */
    public synchronized void randomAd(){
        // Nothing to show: returns with no callback and without setting isRandomAdStart.
        if (dataList == null || dataList.size() == 0) {
            return;
        }

        AdcAdData adtype = null;
        JSONObject randomData = null;
        boolean isPromotion = false;

        // Stop at the first article whose banner images could all be loaded
        for (int adc_section = 0; adc_section < dataList.size(); adc_section++) {
            adtype = dataList.get(adc_section);
            // Any type "3" entry seen marks a promotion, and the promotion built below is always
            // the head of dataList.
            if (adtype.getType().equals("3")) {
                // Type "3" entries are shown as a script-driven promotion
                isPromotion = true;
                continue;
            }
            JSONArray bannerlists = adtype.getBannerList();
            // Entries without a banner list cannot be shown and are passed over.
            if (bannerlists == null) {
                continue;
            }

            // Set when any banner of this entry fails, which moves the search on to the next
            // entry.
            boolean isReadFailed = false;
            try {
                // The before and after orders are logged only at verbose level.
                if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.VERBOSE.level()) {
                    AdcLog.verbose("=====\u30b7\u30e3\u30c3\u30d5\u30eb\u524d=====");
                    for (int j = 0; j < bannerlists.length(); j++) {
                        JSONObject banner = bannerlists.getJSONObject(j);
                        AdcLog.verbose(banner.getString("image_url"));
                    }
                }
                JSONArray shuffled_bannerlists = shuffleJsonArray(bannerlists);

                if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.VERBOSE.level()) {
                    AdcLog.verbose("=====\u30b7\u30e3\u30c3\u30d5\u30eb\u5f8c=====");
                    for (int j = 0; j < shuffled_bannerlists.length(); j++) {
                        JSONObject banner = shuffled_bannerlists.getJSONObject(j);
                        AdcLog.verbose(banner.getString("image_url"));
                    }
                }

                // Every banner is tried, with no stop on success; when all load, randomData holds
                // the last one in shuffled order.
                for (int i = 0; i < shuffled_bannerlists.length(); i++) {
                    try {
                        final JSONObject banner = shuffled_bannerlists.getJSONObject(i);
                        AdcLog.verbose("\u8868\u793a\u5bfe\u8c61:" + adtype.getArticleId() + ":" + banner.getString("image_url"));
                        // Download the image on a worker thread and wait for it
                        final CountDownLatch downloaded = new CountDownLatch(1);
                        Thread thread = new Thread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Downloads only when the cache misses, so a cached
                                            // image costs no request.
                                            if(ImageCache.getImageByte(banner.getString("image_url"))==null)
                                            {
                                                byte[] image = AdcHttpClient.getImageByte(banner.getString("image_url"));
                                                ImageCache.setImage(banner.getString("image_url"), image);
                                            }
                                        }catch (Exception ex) {
                                            AdcLog.error(ex.getMessage());
                                        }finally {
                                            // Counted down in finally so the wait below ends even
                                            // when the download throws.
                                            downloaded.countDown();
                                        }
                                    }
                                }
                        );
                        thread.start();
                        downloaded.await();
                        // The cache is checked again after the wait, and a missing image counts as
                        // a failure of this banner.
                        if (ImageCache.getImageByte(banner.getString("image_url")) == null) {
                            throw new Exception("image not loaded: " + banner.getString("image_url"));
                        }
                        randomData = banner;
                    } catch (Exception e) {
                        AdcLog.error(e.getLocalizedMessage());
                        isReadFailed = true;
                        randomData = null;
                    }
                }
                if (!isReadFailed){
                    break;
                }
            } catch (JSONException ex) {
                AdcLog.error(ex.getLocalizedMessage());
            }
        }

        String linkUrl;
        byte[] imageByteArray;
        AdcAdData adtype_promo;
        String html;
        String infor;
        String infor_l;
        AdcAdData adtype_sendimp;

        final AdcBannerData adcData = new AdcBannerData();

        if (isPromotion){
            // Uses the head entry, whose title goes into a JavaScript string and whose detail is
            // placed unescaped in the page body.
            adtype_promo = dataList.get(0);

            MessageFormat formatter = new MessageFormat(
                    "<html>\n" +
                            "<head>\n" +
                            "<link rel=\"stylesheet\" type=\"text/css\" href=\"{0}\">\n" +
                            "<script type=\"text/javascript\">\n" +
                            "var chk_size = {1};\n" +
                            "var chk_asp_name = \"{2}\";\n" +
                            "var chk_os = \"android\";\n" +
                            "</script>\n" +
                            "<script type=\"text/javascript\" src=\"{3}\" charset=\"utf8\">\n" +
                            "</script>\n" +
                            "</head>\n" +
                            "<body style=\"margin:0px;\">\n" +
                            "<div style=\"margin: 0px ! important; overflow: hidden ! important; width: 100%; height: 100%;\">\n" +
                            "{4}\n"+
                            "</div>\n" +
                            "</body>\n" +
                            "</html>");
            if (bannerType == BannerType.BANNER){
                // The width argument, 320 here and 300 below, becomes chk_size.
                html = formatter.format(new String[]{"https://img.banner-sdk.example/adimage/promo.css", "320", escapeJsString(adtype_promo.getTitle()), "https://img.banner-sdk.example/adimage/promo.js", adtype_promo.getDetail()});
            }else{
                html = formatter.format(new String[]{"https://img.banner-sdk.example/adimage/promo.css", "300", escapeJsString(adtype_promo.getTitle()), "https://img.banner-sdk.example/adimage/promo.js", adtype_promo.getDetail()});
            }

            adcData.setHtml(html);
            adcData.setArticleId(adtype_promo.getArticleId());
            adcData.setTypeTag(this.typeTag);
            adcData.setJS(true);
            adcData.setAnimatedGIF(false);
            // The entry's link URL is used as the WebView base URL, so relative references in the
            // detail resolve against it.
            adcData.setBaseURL(adtype_promo.getLinkUrl());
            // The impression is sent for the whole promotion entry.
            ctrl.sendImpression(adtype_promo);
        }else {
            // No entry had all its banners loaded: returns silently, with no callback and dataList
            // unchanged.
            if (randomData==null){
                return;
            }

            try {
                // Adds the value from getIDFARaw as raw_idfa, with no extra separator when the
                // link already ends in &: "...?a=1" becomes "...?a=1&raw_idfa=" plus the value, as
                // does "...?a=1&".
                if (AdcUtils.getIDFARaw()!=null) {
                    if (randomData.getString("link_url").endsWith("&")){
                        linkUrl = randomData.getString("link_url") + "raw_idfa=" + AdcUtils.getIDFARaw();
                    }else{
                        linkUrl = randomData.getString("link_url") + "&raw_idfa=" + AdcUtils.getIDFARaw();
                    }
                }else{
                    linkUrl = randomData.getString("link_url");
                }
                adcData.setLinkUrl(linkUrl);

                imageByteArray = ImageCache.getImageByte(randomData.getString("image_url"));
                adcData.setImageByteArray(imageByteArray);
                adcData.setArticleId(adtype.getArticleId());
                adcData.setTypeTag(this.typeTag);

                adcData.setJS(false);
                // Animated when the URL extension is gif in any case, so x.GIF counts.
                adcData.setAnimatedGIF(MimeTypeMap.getFileExtensionFromUrl(randomData.getString("image_url")).toLowerCase().equals("gif"));

                adcData.setTitle(adtype.getTitle());
                adcData.setDescription(adtype.getDescription());
                adcData.setDetail(adtype.getDetail());

                String imageBase64Str = AdcUtils.bitmapToBase64String(imageByteArray, MimeTypeMap.getFileExtensionFromUrl(randomData.getString("image_url")));
                // When the image cannot be encoded the listener gets ERROR_NO_SUPPORT_IMAGE on the
                // UI thread and the entry stays in dataList.
                if (imageBase64Str == null) {
                    AdcLog.debug("onAdcBannerDidFailReceiveAd:" + adcData.getArticleId() + ",Image:" + randomData.getString("image_url"));
                    if (bannerReceiveObject instanceof AdcBannerListener) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                ((AdcBannerListener)bannerReceiveObject).onAdcBannerDidFailReceiveAd(BannerFailResult.ERROR_NO_SUPPORT_IMAGE);
                            }
                        });
                    }
                    return;
                }

                // Embed the info icons inline when cached, otherwise link to them
                infor = "http://img.banner-sdk.example/adimage/info.png";
                // Replaces the URL with inline data only on a cache hit, so the page shows the
                // icon either way.
                if (ImageCache.getImageByte(infor) != null) {
                    infor = AdcUtils.bitmapToBase64String(ImageCache.getImageByte(infor), MimeTypeMap.getFileExtensionFromUrl(infor));
                }
                infor_l = "http://img.banner-sdk.example/adimage/info_l.png";
                if (ImageCache.getImageByte(infor_l) != null) {
                    infor_l = AdcUtils.bitmapToBase64String(ImageCache.getImageByte(infor_l), MimeTypeMap.getFileExtensionFromUrl(infor_l));
                }

                // Placeholders: {4} small information icon, {5} information page, {6} wide icon,
                // {7} ad link, {8} base64 image; chk_asp_name is left empty for image banners.
                MessageFormat formatter = new MessageFormat(
                        "<html>\n" +
                                "<head>\n" +
                                "<link rel=\"stylesheet\" type=\"text/css\" href=\"{0}\">\n" +
                                "<script type=\"text/javascript\">\n" +
                                "var chk_size = {1};\n" +
                                "var chk_asp_name = \"{2}\";\n" +
                                "var chk_os = \"android\";\n" +
                                "</script>\n" +
                                "<script type=\"text/javascript\" src=\"{3}\" charset=\"utf8\">\n" +
                                "</script>\n" +
                                "</head>\n" +
                                "<body style=\"margin:0px;\">\n" +
                                "<div style=\"margin: 0px ! important; overflow: hidden ! important; width: 100%; height: 100%;\">\n" +
                                "<div style=\"position:relative !important; right: 0 !important; top: 0 !important; display:block;\" id=\"informationicon\">\n" +
                                "<p onclick=\"open_info();\" style=\"cursor:help;display: block; margin: 0px ! important; padding: 0px ! important; position: absolute; right: 0px; top: 0px; width: 15.5px; height: 15.5px; background: transparent url({4}) no-repeat right top; background-size: 15.5px 15.5px;\" id=\"adc_info_panel\"></p>\n" +
                                "<a style=\"border:0px none;padding:0px;margin:0px;height:auto;-webkit-border-radius: 0px!important\" target=\"_blank\" href=\"{5}\"><p style=\"cursor:help;display:none; margin:0px !important; padding:0px !important; position: absolute; right: 0; top: 0; width: 75px; height: 15.5px; background: url({6}) no-repeat right top; background-size: 75px 15.5px;\" id=\"adc_info_panel_L\"></p></a>\n" +
                                "</div>\n" +
                                "<a href=\"{7}\" target=\"_blank\"><img src=\"{8}\"></a>\n" +
                                "</div>\n" +
                                "</body>\n" +
                                "</html>");
                if (bannerType == BannerType.BANNER){
                    // The link is HTML-encoded because it goes into an href attribute.
                    html = formatter.format(new String[]{"https://img.banner-sdk.example/adimage/promo.css", "320", "", "https://img.banner-sdk.example/adimage/promo.js", infor, "https://info.banner-sdk.example/informationm/", infor_l, TextUtils.htmlEncode(adcData.getLinkUrl()), imageBase64Str});
                }else{
                    html = formatter.format(new String[]{"https://img.banner-sdk.example/adimage/promo.css", "300", "", "https://img.banner-sdk.example/adimage/promo.js", infor, "https://info.banner-sdk.example/informationm/", infor_l, TextUtils.htmlEncode(adcData.getLinkUrl()), imageBase64Str});
                }
                adcData.setHtml(html);

                // A fresh entry carries only the article id and this banner's beacon_url, so the
                // impression is counted for the banner actually shown.
                adtype_sendimp = new AdcAdData();
                adtype_sendimp.setArticleId(adtype.getArticleId());
                adtype_sendimp.setImpUrl(randomData.getString("beacon_url"));
                ctrl.sendImpression(adtype_sendimp);
            } catch (JSONException ex) {
                AdcLog.error(ex.getLocalizedMessage());
                return;
            }
        }

        if (bannerReceiveObject instanceof AdcBannerListener) {
            final AdcBannerListener listener = (AdcBannerListener) bannerReceiveObject;
            // Captured now because isRandomAdStart becomes true at the end of this method, before
            // the posted call runs.
            final boolean isStarted = isRandomAdStart;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The first ad since start goes to onAdcBannerDidFinishLoad and later ones to
                    // onAdcBannerDidReceiveAd.
                    if (!isStarted){
                        listener.onAdcBannerDidFinishLoad(adcData);
                    }else{
                        listener.onAdcBannerDidReceiveAd(adcData);
                    }
                }
            });
        }

        if (isPromotion){
            // Promotions stay at the head until their display count runs out
            AdcAdData tempAdtype = dataList.get(0);
            // getOldPrice serves as the remaining show count and getPrice as its reset value: with
            // price 3 and count 2, the count drops to 1; at the next show 1-1 = 0, so it is reset
            // to 3 and the promotion is removed.
            if (tempAdtype.getOldPrice()-1 <= 0){
                tempAdtype.setOldPrice(tempAdtype.getPrice());
                dataList.remove(0);
            }else{
                tempAdtype.setOldPrice(tempAdtype.getOldPrice()-1);
            }
        }else{
            // The article shown, not necessarily the first
            dataList.remove(adtype);
        }

        // Shows left in dataList: remaining counts above zero are summed and other entries count
        // once, so counts 2, 0, 0 give 2+1+1 = 4.
        int stockCount = 0;
        for (int i=0;i<dataList.size();i++){
            AdcAdData tempAdtype = dataList.get(i);
            if (tempAdtype.getOldPrice()>0){
                stockCount += tempAdtype.getOldPrice();
            }else {
                stockCount ++;
            }
        }

        if (ADC_LOG_LEVEL <= AdcLog.LOG_LEVEL.DEBUG.level()) {
            AdcLog.debug("=====\u5e83\u544a\u8868\u793a\u5f8c=====[" + dataList.size() + "]");
            for (int i = 0; i < dataList.size(); i++) {
                AdcAdData tempAdtype = dataList.get(i);
                AdcLog.debug("articleId[" + tempAdtype.getArticleId() + "],aspCount[" + tempAdtype.getPrice() + "],Counter[" + tempAdtype.getOldPrice() + "]");
            }
        }

        AdcLog.debug("stockCount:"+stockCount);
        // At one show or fewer another list is requested, unless stopped; the task's guard drops
        // it if a request is still pending.
        if (stockCount<=1 && mainTimer!=null){
            // Running low: fetch the next page, unless stopped
            mainTimer.schedule(new RequestBannerListDataTimerTask(), 0);
        }

        // Reached only after a display was built, so early returns leave the first-load callback
        // and the no-countdown path in place.
        isRandomAdStart = true;
    }
}
