/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.task;

import android.widget.ImageView;

/** Would download an ad image; with no ad server there is nothing to fetch. */
public class AdcImageDownloadTask {
    public AdcImageDownloadTask(ImageView view) {
    }

    public void execute(String... urls) {
    }
}
