package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

import org.norrenex.muu.tubetter.constants.ActivityType;

/**
 * Activity log entry of type SYSTEM, set in the constructor, holding only a message. The data is
 * the whole message, so it may hold any character.
 */
public class SystemLog extends ActivityLog implements Serializable {
    private static final long serialVersionUID = -3805417032574415069L;

    private String message;

    public SystemLog() {
        setType(ActivityType.SYSTEM);
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String getData() {
        return message;
    }

    @Override
    public void setData(String data) {
        message = data;
    }
}
