/*
 * Contract for models registered in ModelLocator under these keys. initialize hands each model the
 * context it reads data with.
 */
package org.norrenex.muu.tubetter.model;

import android.content.Context;

public interface Model {
    public static final String ACCOUNT = "ACCOUNT_MODEL";
    public static final String LOG = "LOG_MODEL";
    public static final String TRIGGER = "TRIGGER_MODEL";
    public static final String CONTENT = "CONTENT_MODEL";

    public void initialize(Context context);
}
