/*
 * Plain stand-in for Google Play services' sign-in. It hands out, for an account of the device,
 * the token "gms." followed by the account name; the YouTube stand-in server (stubs/server)
 * accepts it for the channels of the user with that e-mail. An account the device does not hold
 * is refused. The String overload and clearToken are called by google-api-client-android's
 * GoogleAccountCredential.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

public final class GoogleAuthUtil {
    public static final String TOKEN_PREFIX = "gms.";

    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, Account account, String scope) throws GoogleAuthException {
        return getToken(context, account == null ? null : account.name, scope);
    }

    public static String getToken(Context context, String accountName, String scope) throws GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                return TOKEN_PREFIX + accountName;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        // Tokens are derived from the account, so there is no cache to clear.
    }
}
