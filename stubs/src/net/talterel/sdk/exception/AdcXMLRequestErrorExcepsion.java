/*
 * Plain ad stand-in for the talterel ad SDK, whose classes are missing: it never reaches an ad
 * server, so the ad views construct, ask for ads, get none and show nothing.
 */
package net.talterel.sdk.exception;

public class AdcXMLRequestErrorExcepsion extends Exception {
    public AdcXMLRequestErrorExcepsion(String message) {
        super(message);
    }

    public AdcXMLRequestErrorExcepsion(Throwable cause) {
        super(cause);
    }
}
