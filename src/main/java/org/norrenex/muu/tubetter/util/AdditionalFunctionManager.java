/*
 * Singleton that tracks which paid extras are unlocked, keeping each flag in memory and in shared
 * preferences under "ADDITIONAL_" plus the product id. It talks to in-app billing through an
 * IabHelper that exists only while an operation needs it. initialize loads the stored flags, then
 * runs billing setup and an asynchronous inventory query that refreshes the flags and disposes the
 * helper. bindService, getProducts, preparePurchase and handleActivityResult serve purchases with
 * a helper that unbindService disposes. onPrecessing marks a billing operation in progress; helper
 * creation and disposal lock on the singleton.
 */
package org.norrenex.muu.tubetter.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.db.SecretMaster;
import org.norrenex.muu.tubetter.util.billing.IabHelper;
import org.norrenex.muu.tubetter.util.billing.IabResult;
import org.norrenex.muu.tubetter.util.billing.Inventory;
import org.norrenex.muu.tubetter.util.billing.Purchase;
import org.norrenex.muu.tubetter.util.billing.SkuDetails;

public class AdditionalFunctionManager
{
	private static final boolean DEBUG = false;
	/**
	 * Products looked up in billing. TUBEBOOK and CUSTOM_CONTENT are not listed, so they get no
	 * entry from initialize, and isAvailable returns DEBUG for them unless setAvailable has stored
	 * one.
	 */
	public static final ArrayList<String> PRODUCT_ID_LIST = new ArrayList<String>(){{
		add(MULTI_ACCOUNT);
		add(REMOVE_ADS);
		add(REMOVE_FOOTER);
	}};
	public static final String MULTI_ACCOUNT = "multi_account";
	public static final String REMOVE_ADS = "remove_advertising";
	public static final String REMOVE_FOOTER = "remove_footer";
	public static final String TUBEBOOK = "tubebook";
	public static final String CUSTOM_CONTENT = "custom_content_provider";
	private static final AdditionalFunctionManager theInstance = new AdditionalFunctionManager();

	private Context context;
	private IabHelper iabHelper;
	private HashMap<String, Boolean> availableMap;
	private boolean onPrecessing;
	
	private AdditionalFunctionManager()
	{
		availableMap = new HashMap<String, Boolean>();
		onPrecessing = false;
	}
	
	public static AdditionalFunctionManager getInstance()
	{
		return theInstance;
	}
	
	public void initialize(Context context)
	{
		this.context = context;
		
		SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance();
		for(String pid : PRODUCT_ID_LIST)
			availableMap.put(pid, pref.getBoolean("ADDITIONAL_" + pid, DEBUG));
		
		synchronized (theInstance)
		{
			onPrecessing = true;
			iabHelper = new IabHelper(context, SecretMaster.BILLING_PUBLIC_KEY);
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					// When setup fails, the flag is cleared so bindService's wait can end. On
					// success the flag stays set until the inventory listener finishes.
					if(result.isSuccess() == false || iabHelper == null)
						onPrecessing = false;
					else
						iabHelper.queryInventoryAsync(mGotInventoryListener);
				}
			});
		}		
	}
	
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			if(iabHelper == null || result.isFailure())
				return;

			for(String pid : PRODUCT_ID_LIST)
			{
				// A product counts as available when the inventory holds any purchase for it; the
				// purchase state is only logged.
				Purchase purchase = inventory.getPurchase(pid);
				if(purchase != null)
				{
					Logger.put("ProductId=" + purchase.getSku() + " status=" + purchase.getPurchaseState());
					setAvailable(pid, true);
				}
				else
					setAvailable(pid, false);
			}
			
			synchronized (theInstance)
			{
				// The helper is discarded after the refresh; bindService later creates a new one
				// for purchases.
				iabHelper.dispose();
				onPrecessing = false;
				iabHelper = null;				
			}
		}
	};
	
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info)
		{
			// Purchases that complete after unbindService has disposed the helper are ignored.
			if(iabHelper == null)
				return;
			else if(result.isFailure())
			{
				Logger.put(result.toString());
				return;
			}
			else if(info.getPurchaseState() == 0)
			{
				// Only a purchase whose state is 0 unlocks the product, and setAvailable also
				// persists it.
				setAvailable(info.getSku(), true);
				Logger.put(info.toString());
			}
		}		
	};
	
	public void bindService(OnBindFinishListener listener)
	{
		// Polls every 100 ms until the initial refresh or an earlier product query ends, blocking
		// the calling thread meanwhile.
		while(onPrecessing) // waiting
		{
			try
			{
				Thread.sleep(100);
			}catch(Exception ex)
			{
			}			
		}
		
		synchronized (theInstance)
		{
			onPrecessing = true;
			iabHelper = new IabHelper(context, SecretMaster.BILLING_PUBLIC_KEY);
			iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				@Override
				public void onIabSetupFinished(IabResult result)
				{
					if(result.isSuccess() == false)
					{
						onPrecessing = false;
						return;
					}
					else if(iabHelper == null)
					{
						onPrecessing = false;
						return;
					}
					// Runs the blocking inventory query on the setup callback's thread once the
					// helper is ready.
					getProducts(listener);
				}			
			});
		}		
	}
	
	public void unbindService()
	{
		synchronized (theInstance)
		{
			// Does nothing when no helper exists, so repeated calls have no effect.
			if(iabHelper == null)
				return;
			iabHelper.dispose();
			iabHelper = null;
		}		
	}
	
	public void getProducts(OnBindFinishListener listener)
	{
		synchronized (theInstance)
		{
			onPrecessing = true;
			try
			{
				// The true argument also fetches SKU details for the listed products. The listener
				// gets them only on success; an exception is logged and the listener is not
				// called.
				Inventory inventory = iabHelper.queryInventory(true, PRODUCT_ID_LIST);
				if(listener != null)
					listener.onFinished(inventory.getSkuDetails());
			}catch(Exception ex)
			{
				Logger.put(ex);
			}finally
			{
				// Cleared in every case so a waiting bindService can proceed.
				onPrecessing = false;
			}
		}
	}
	
	public void preparePurchase(Activity parent, String productId, int requestCode) throws Exception
	{
		// Needs the helper from a successful bindService. The outcome arrives through
		// handleActivityResult and then mPurchaseFinishedListener.
		iabHelper.launchPurchaseFlow(parent, productId, IabHelper.ITEM_TYPE_INAPP, requestCode, mPurchaseFinishedListener, null);
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// False tells the caller the result was not consumed by billing, which is also the answer
		// when no helper exists.
		if(iabHelper == null)
			return false;
		else
			return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}
	
	private void save(String key, boolean available)
	{
		SharedPreferencesUtil pref = SharedPreferencesUtil.getInstance();
		pref.put(key, available);		
	}

	public boolean isAvailable(String productId)
	{
		if(availableMap.containsKey(productId) == false)
			return DEBUG;
		else
			return availableMap.get(productId);
	}
	
	public void setAvailable(String productId, boolean available)
	{
		if(availableMap.containsKey(productId))
			availableMap.remove(productId);

		availableMap.put(productId, available);
		// Stored under the same key that initialize reads, so the flag survives restarts.
		save("ADDITIONAL_" + productId, available);
	}
	
	public boolean isAvailable(AccountType type)
	{
		// YOUTUBE and TWITTER need no purchase, FACEBOOK and CUSTOM_CONTENT depend on their
		// product flags, and other types get DEBUG.
		switch(type)
		{
		case YOUTUBE:
			return true;
		case TWITTER:			
			return true;
		case FACEBOOK:
			return isAvailable(TUBEBOOK);
		case CUSTOM_CONTENT:
			return isAvailable(CUSTOM_CONTENT);
		default:
			return DEBUG;
		}		
	}
	
	public interface OnBindFinishListener
	{
		public void onFinished(List<SkuDetails> details);
	}
}
