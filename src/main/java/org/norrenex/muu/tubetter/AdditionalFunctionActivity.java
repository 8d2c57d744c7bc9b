/*
 * Loads the in-app products through the shared AdditionalFunctionManager and lists each one with
 * its price and whether the user owns it. Tapping a product that is not owned starts its purchase.
 * Product details arrive through a bind callback started on a background thread, and they reach
 * the main thread through the handler before the adapter is filled. Purchase results come back in
 * onActivityResult, which lets the manager handle them first, and onDestroy unbinds the manager's
 * service.
 */
package org.norrenex.muu.tubetter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.ProductItem;
import org.norrenex.muu.tubetter.util.billing.SkuDetails;

/**
 * Lists the products that can be bought and starts the purchase of one not owned yet.
 */
public class AdditionalFunctionActivity extends AppCompatActivity {
    /**
     * Request code passed to preparePurchase; onActivityResult gives every result to the manager,
     * which reports whether it consumed it.
     */
    private static final int REQUEST_PURCHASE = 10001;

    private Handler handler = new Handler();
    private ArrayAdapter<ProductItem> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_additional_function);

        // simple_list_item_2 has two text views; super.getView fills text1 from toString, then
        // this override writes "title  price" into text1 and the owned state into text2.
        adapter = new ArrayAdapter<ProductItem>(this, android.R.layout.simple_list_item_2, android.R.id.text1) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                ProductItem item = getItem(position);
                ((TextView) view.findViewById(android.R.id.text1)).setText(item.getTitle() + "  " + item.getPrice());
                ((TextView) view.findViewById(android.R.id.text2)).setText(item.isOwned() ? R.string.product_owned : R.string.product_not_owned);
                return view;
            }
        };
        ListView listView = (ListView) findViewById(R.id.productList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ProductItem item = adapter.getItem(position);
                // Taps on owned products are ignored, so a product cannot be bought a second time
                // from this list.
                if (item.isOwned()) {
                    return;
                }
                // If the purchase cannot be started, the error is logged and the tap has no other
                // effect.
                try {
                    AdditionalFunctionManager.getInstance().preparePurchase(AdditionalFunctionActivity.this, item.getSku(), REQUEST_PURCHASE);
                } catch (Exception e) {
                    Logger.put(e);
                }
            }
        });

        // bindService waits while another billing call is in flight, so it runs off the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // onFinished may run on this worker thread, so the list update is posted to the
                // main thread, where the adapter must be changed.
                AdditionalFunctionManager.getInstance().bindService(new AdditionalFunctionManager.OnBindFinishListener() {
                    @Override
                    public void onFinished(final List<SkuDetails> details) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                showProducts(details);
                            }
                        });
                    }
                });
            }
        }).start();
    }

    private void showProducts(List<SkuDetails> details) {
        // Clearing first makes a repeated bind result replace the list instead of adding to it.
        adapter.clear();
        for (SkuDetails detail : details) {
            // An item whose availability check throws is logged and left out, and the rest are
            // still shown.
            try {
                adapter.add(new ProductItem(detail, AdditionalFunctionManager.getInstance().isAvailable(detail.getSku())));
            } catch (Exception e) {
                Logger.put(e);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results the manager does not claim go to the default handling.
        if (!AdditionalFunctionManager.getInstance().handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the bind started in onCreate.
        AdditionalFunctionManager.getInstance().unbindService();
        super.onDestroy();
    }
}
