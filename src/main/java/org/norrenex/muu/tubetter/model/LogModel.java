/*
 * Keeps the activity logs and post histories read from the content resolver and notifies LOG_RLD
 * after each reload. AccountModel's reply handler calls reload after an account is added.
 */
package org.norrenex.muu.tubetter.model;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.db.ContentResolverHelper;

public class LogModel extends Observable implements Model {
    public static final int LOG_RLD = 2;

    private List<ActivityLog> activityLogs = new ArrayList<>();

    private List<PostHistory> postHistories = new ArrayList<>();

    private Context context;
    private boolean initialized = false;

    @Override
    public void initialize(Context context) {
        this.context = context;

        reload();
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void reload() {
        // Both lists are replaced, not patched, so lists returned earlier keep the old data.
        activityLogs = ContentResolverHelper.getActivityLogs(context);

        postHistories = ContentResolverHelper.getPostHistories(context);

        initialized = true;

        setChanged();
        notifyObservers(new ModelEvent(LOG_RLD, true));
    }

    public List<ActivityLog> getActivityLogs() {
        // Returns the held list itself. Callers see data from a later reload only if they call
        // again.
        return activityLogs;
    }

    public List<PostHistory> getPostHistories() {
        return postHistories;
    }

    static class ReplyHandler extends Handler {
        private Context context;
        private LogModel model;

        public ReplyHandler(Context context, LogModel model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public void handleMessage(Message msg) {
        }
    }
}
