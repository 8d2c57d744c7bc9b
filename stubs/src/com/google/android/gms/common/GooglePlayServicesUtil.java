/*
 * Plain stand-in for Google Play services' error dialog: there are no Play services to repair.
 */
package com.google.android.gms.common;

import android.app.Activity;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;

public final class GooglePlayServicesUtil {
    private GooglePlayServicesUtil() {
    }

    public static boolean showErrorDialogFragment(int errorCode, Activity activity, Fragment fragment,
                                                  int requestCode, DialogInterface.OnCancelListener cancelListener) {
        return false;
    }
}
