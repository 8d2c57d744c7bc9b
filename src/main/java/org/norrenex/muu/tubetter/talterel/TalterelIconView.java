/*
 * Shows ad icons in a three-row grid fed by the Talterel SDK. Each constructor calls init, which
 * sets up an AdcController, registers this view with it, requests the ad list with this view as
 * listener, and inflates the three-row layout. When the request succeeds, IconTask copies the
 * controller's ad data off the UI thread. Its onPostExecute then builds one item per ad in the row
 * viewMap gives, with icon, optional title, click handling and impression. Icon count, size and
 * the name flag come from XML attributes or setters and must be set before the data arrives.
 */
package org.norrenex.muu.tubetter.talterel;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.talterel.sdk.AdcController;
import net.talterel.sdk.config.AdcConfig;
import net.talterel.sdk.data.AdcAdData;
import net.talterel.sdk.exception.AdcInitNotReachableNextworkExcepsion;
import net.talterel.sdk.exception.AdcSecurityException;
import net.talterel.sdk.listener.AdcNetworkNotifyListener;
import net.talterel.sdk.listener.AdcXMLRequestListener;

import org.norrenex.muu.tubetter.R;

/**
 * アドクロップス
 *
 */
public class TalterelIconView extends LinearLayout implements AdcNetworkNotifyListener, AdcXMLRequestListener{
	private Context mContext;
    /**
     * Written by IconTask's background step and replaced on each successful request.
     */
    private ArrayList<AdcAdData> adcDataList;
    /**
     * Each view's own controller, so its task, clicks and impressions use its own data.
     */
    private AdcController ctrl;
    private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT;
    private final int MP = ViewGroup.LayoutParams.MATCH_PARENT;
    private LayoutInflater inflater;
    /**
     * Stays 0 with the one-argument constructor, so no icon is placed until setIconCount is
     * called.
     */
    private int iconCount;
    /**
     * Given in density-independent units; IconTask overwrites it with pixels, after which
     * getIconSize returns pixels.
     */
    private int iconSize;
    private boolean isShowAppName;
    
	/**
	 * Maps icon index to its row, three icons per row. Only indexes 0 to 8 have a row, so at most
	 * nine icons are placed, whatever the icon count.
	 */
	private SparseIntArray viewMap = new SparseIntArray() {{
		put(0, R.id.row1);
		put(1, R.id.row1);
		put(2, R.id.row1);
		put(3, R.id.row2);
		put(4, R.id.row2);
		put(5, R.id.row2);
		put(6, R.id.row3);
		put(7, R.id.row3);
		put(8, R.id.row3);
	}};

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 */
	public TalterelIconView(Context context) {
		super(context);
		mContext = context;
		init();
	}

	/**
	 * コンストラクタ
	 * 
	 * @param context
	 * @param attrs
	 */
	public TalterelIconView(Context context, AttributeSet attrs) {
		super(context, attrs);
	    mContext = context;
	    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TalterelIconView);
	    // Reads the styleable's first three attributes by index: count defaults to 0, size to 0,
	    // and the name flag to true.
	    this.iconCount = a.getInt(0, 0);
	    this.iconSize = a.getInt(1, 0);
	    this.isShowAppName = a.getBoolean(2, true);
	    // Returns the typed array to the system once its three values are copied.
	    a.recycle();
	    init();
	}

	/**
	 * コントローラ取得
	 * 
	 * @return
	 */
	public AdcController getCtrl() {
		return ctrl;
	}
	
	/**
	 * 表示数変更
	 * <p>データ取得前に行う事。</p>
	 * 
	 * @param iconCount
	 */
	public void setIconCount(int iconCount) {
		this.iconCount = iconCount;
	}
	
	/**
	 * アイコンサイズ変更
	 *
	 * @param iconSize
	 */
	public void setIconSize(int iconSize) {
		this.iconSize = iconSize;
	}

	/**
	 * アイコンサイズ取得
	 *
	 * @return
	 */
	public int getIconSize() {
		return this.iconSize;
	}
	
	/**
	 * 表示数取得
	 * @return int
	 */
	public int getIconCount() {
	return this.iconCount;
	}
	
	/**
	 * アプリ名表示フラグ取得
	 * @return boolean
	 */
	public boolean getShowAppName() {
	return this.isShowAppName;
	}
	
	/**
	 * アプリ名表示フラグ設定
	 * @param isShowAppName true/false
	 */
	public void setShowAppName(Boolean isShowAppName) {
	this.isShowAppName = isShowAppName;
	}
	
	/**
	 * レイアウトパラメータ作成
	 * @param gravity
	 * @return FrameLayout.LayoutParams
	 */
	public FrameLayout.LayoutParams setParams(int gravity){
	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	params.gravity = gravity;
	return params;
	}

	private void init() {
		this.inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        try {
        	// The SDK setup is skipped in the layout editor's preview.
        	if(! isInEditMode()){
        		AdcController.setup(mContext);
        	}
            ctrl = new AdcController();
            AdcConfig config = new AdcConfig();
			ctrl.setConfig(config);
		} catch (AdcSecurityException e) {
			// Without a controller the view asks for no ads and stays empty.
			e.printStackTrace();
			return;
		}
        try {
			// A network failure here is only logged; the data request below is still made.
			ctrl.setActivity(this);
	    } catch (AdcInitNotReachableNextworkExcepsion e) {
			e.printStackTrace();
		}
	    // The result comes back through this view's listener callbacks, and only success starts
	    // IconTask.
	    ctrl.requestDataList(this);	
	    
		//レイアウト設定
		LayoutInflater.from(mContext).inflate(R.layout.talterel_3row_item, this);
	}

	/**
	 * Converts density-independent sizes to pixels with rounding: 33 at density 1.5 gives 49.5
	 * plus 0.5, so 50.
	 */
	private RelativeLayout.LayoutParams createParam(int width, int height) {
		float scale = getResources().getDisplayMetrics().density;
		return new RelativeLayout.LayoutParams((int) (width * scale+0.5f), (int) (height * scale+0.5f));
	}
	
	/**
	 * Network and request failures are ignored, so the grid just stays empty.
	 */
	@Override
	public void onAdcRequestNotReachableStatusError() {

	}

	@Override
	public void onAdcXMLRequestError(Exception e) {

	}

	@Override
	public void onAdcXMLRequestSucceful() {
		// Each successful request starts one task that fills the rows.
		new IconTask().execute();
    }

	@Override
	public void onAdcXMLRequestTimeout(Exception e) {

	}

    class IconTask extends AsyncTask<Void, Void, ArrayList<AdcAdData>> {

        @Override
        protected ArrayList<AdcAdData> doInBackground(Void... params) {
            
            // Builds a fresh list from the controller so the UI step works on its own snapshot.
            adcDataList = new ArrayList<AdcAdData>();
			for (AdcAdData data : ctrl.getAdDataList()) {
				adcDataList.add(data);
			}
			return adcDataList;
        }

        @Override
        protected void onPostExecute(ArrayList<AdcAdData> adcDataList) {
            //データ表示

			if(adcDataList.size() <= 0) {
				// No ads means no rows are filled and the grid stays empty.
				return;
			}
            //ディスプレイの解像度を取得
            float scale = getResources().getDisplayMetrics().density;
            // Converts to pixels: 40 at density 2.0 gives 80.5, truncated to 80.
            iconSize = (int)(getIconSize() * scale + 0.5f);
               
            // Places at most iconCount icons, fewer when fewer ads arrived or rows run out.
            for(int i = 0; i < getIconCount() && i < adcDataList.size() && i < viewMap.size(); i++) {
            	// Final so the click listener below can keep this ad's link.
            	final AdcAdData item = adcDataList.get(i);

            	//アイコン配置用レイアウト設定  action_item
            	LinearLayout actionItem = (LinearLayout) inflater.inflate(R.layout.talterel_one_item, null);
            	// Pads each icon item by 20 pixels on every side.
            	actionItem.setPadding(20,20,20,20);
            	
                //アイコン設定
                ImageView imgIcon = (ImageView)actionItem.findViewById(R.id.icon);
                // The SDK loads the ad's icon image into this view.
                ctrl.setAppIcon(imgIcon, item.getImageIcon());
                
                //アプリ名表示設定
				if(getShowAppName()) {
	                // When names are hidden the title view is left as the layout had it.
	                TextView textView = (TextView) actionItem.findViewById(R.id.appName);
	                textView.setText(item.getTitle());
	                textView.setHorizontallyScrolling(true);
	                textView.setEllipsize(TextUtils.TruncateAt.END);

				}
                
                //レイアウト設定
                ((LinearLayout)findViewById(viewMap.get(i))).addView(actionItem,  new LinearLayout.LayoutParams(WC,WC));	
				
				//クリックイベント
				imgIcon.setClickable(true);
				imgIcon.setOnClickListener(new View.OnClickListener() {
					@Override
                    public void onClick(View view) {
						// The ad's link is handed to the controller, which handles the click.
						ctrl.onClick(item.getLinkUrl());
					}
				});
				
				//インプレッション
				if(! item.isImpSend()) {
					// Sends the impression only when the ad is not already flagged as sent, so a
					// shown ad is not counted twice.
					ctrl.sendImpression(item);
				}
            }
		}                
	}

}
