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
        // Example: accountId 12 with message "done" gives "ACCOUNTID=12&MESSAGE=done".
        String ret = DATA_KEY_ACCOUNTID + "=" + String.valueOf(accountId)
                + "&" + DATA_KEY_MESSAGE + "=" + message;

        return ret;
    }

    @Override
    public void setData(String data) {
        // A pair that does not split into exactly two parts is skipped, such as an empty message
        // or one containing '='. A message containing '&' is cut. A non-numeric id throws
        // NumberFormatException. Unknown keys are ignored.
        String[] vals = data.split("&");
        for(String val : vals){
            String[] v = val.split("=");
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
