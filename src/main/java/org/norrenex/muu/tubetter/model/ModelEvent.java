/*
 * Carries what a model passes to its observers: an operation code, whether it succeeded, and an
 * optional extra such as an error message. Codes are unique only within one model, so CONTENT_RLD
 * and TRIGGER_RLD are both 4, and observers must check which Observable sent the event.
 */
package org.norrenex.muu.tubetter.model;

public class ModelEvent {
    private int function;
    private boolean result;
    private Object extra;

    public ModelEvent() { }
    public ModelEvent(int function, boolean result) { this(function, result, null); }
    public ModelEvent(int function, boolean result, Object extra) {
        this.function = function;
        this.result = result;
        this.extra = extra;
    }

    public int getFunction() {
        return function;
    }

    public void setFunction(int function) {
        this.function = function;
    }

    public boolean isSuccess() {
        return result;
    }

    public void setResult(boolean result) {
        this.result = result;
    }

    public Object getExtra() {
        return extra;
    }

    public void setExtra(Object extra) {
        this.extra = extra;
    }
}
