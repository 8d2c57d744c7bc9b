package org.norrenex.muu.tubetter.data;

import java.io.Serializable;

import org.norrenex.muu.tubetter.constants.ActivityType;

/**
 * Activity log entry of type UPDATE, set in the constructor, holding an account id and a message.
 */
public class UpdateHistory extends ActivityLog implements Serializable {
    private static final long serialVersionUID = 6586298565295039304L;

    private static final String DATA_KEY_ACCOUNTID = "ACCOUNTID";
    private static final String DATA_KEY_MESSAGE = "MESSAGE";

    private long accountId;
    private String message;

    public UpdateHistory() {
        setType(ActivityType.UPDATE);
    }

    public long getAccountId() {
        return accountId;
    }

    public void setAccountId(long accountId) {
        this.accountId = accountId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public String  getData() {
        // Example: accountId 12 with message "done" gives "ACCOUNTID=12&MESSAGE=done". The
        // message comes last, so setData reads it whole; no message is written as empty.
        return DATA_KEY_ACCOUNTID + "=" + accountId
                + DATA_SEPARATOR + DATA_KEY_MESSAGE + "=" + (message == null ? "" : message);
    }

    @Override
    public void setData(String data) {
        // Only the first '&' and each pair's first '=' split, so a message keeps any '&' or '='
        // it holds. A pair without '=' is skipped. A non-numeric id throws
        // NumberFormatException. Unknown keys are ignored.
        String[] vals = data.split(DATA_SEPARATOR, 2);
        for(String val : vals){
            String[] v = val.split("=", 2);
            if (v.length != 2) {
                continue;
            }
            String key = v[0];
            switch (key) {
                case DATA_KEY_ACCOUNTID:
                    accountId = Long.valueOf(v[1]);
                    break;
                case DATA_KEY_MESSAGE:
                    message = v[1];
                    break;
            }
        }
    }
}
