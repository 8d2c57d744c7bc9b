/*
 * Plain stand-in for Google Play services' sign-in (com.google.android.gms.auth), which can't
 * run here: the base of its sign-in failures.
 */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
