/*
 * Keeps triggers in memory keyed by row ID and notifies observers of reloads and of add, modify
 * and delete results. Reads come from the content resolver in reload. Writes are sent through a
 * connection from bindService, and they take effect in memory only when the service's reply
 * reaches ReplyHandler, which updates the map and notifies. getTriggers returns the triggers as a
 * new list sorted by row ID. Trigger failure events carry no message, unlike account events.
 */
package org.norrenex.muu.tubetter.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;

import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.db.ContentResolverHelper;
import org.norrenex.muu.tubetter.service.TubetterService;
import org.norrenex.muu.tubetter.util.Logger;

public class TriggerModel extends Observable implements Model {
    public static final int TRIGGER_ADD = 1;
    public static final int TRIGGER_DEL = 2;
    public static final int TRIGGER_MOD = 3;
    public static final int TRIGGER_RLD = 4;

    /**
     * Maps row ID to trigger, so a second trigger with the same row ID replaces the first.
     */
    private HashMap<Long, TriggerInfo> triggers = new HashMap<>();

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

    /**
     * Each call makes a new connection, with a ReplyHandler created on the calling thread, which
     * needs a looper. Pass the result to the write methods and to unbindService.
     */
    public TubetterServiceConnection bindService() {
        TubetterServiceConnection connection =
                new TubetterServiceConnection(context, new Messenger(new ReplyHandler(context, this)));
        connection.bindService();
        return connection;
    }

    public void unbindService(TubetterServiceConnection connection) {
        connection.unbindService();
    }

    public void reload() {
        reload(ContentResolverHelper.getTriggers(context));
    }

    /**
     * Rebuilds the map from the given list, treating null as empty.
     */
    private void reload(List<TriggerInfo> triggerInfos) {
        triggers.clear();

        if (triggerInfos != null) {
            for (TriggerInfo triggerInfo : triggerInfos) {
                triggers.put(triggerInfo.getRowId(), triggerInfo);
            }
        }

        // Set on every reload, even one that found no triggers.
        initialized = true;

        setChanged();
        notifyObservers(new ModelEvent(TRIGGER_RLD, true));
    }

    @Override
    protected void finalize() {
        try { super.finalize(); } catch (Throwable e) { }
    }

    public List<TriggerInfo> getTriggers() {
        // A new list on each call, so sorting it or changing it later does not touch the map.
        List<TriggerInfo> triggerInfos = new ArrayList<>(triggers.values());

        Collections.sort(triggerInfos, new TriggerSortComparator());

        return triggerInfos;
    }

    public TriggerInfo getTrigger(long rowId) {
        return triggers.get(rowId);
    }

    /**
     * Only a failure to send is reported here, as TRIGGER_ADD with success false. Success arrives
     * later through ReplyHandler, and modify and delete below work the same way.
     */
    public void addTrigger(TubetterServiceConnection connection, TriggerInfo triggerInfo) {
        try {
            connection.addTrigger(triggerInfo);
        } catch (Exception e) {
            setChanged();
            notifyObservers(new ModelEvent(TRIGGER_ADD, false));

            Logger.put(e);
        }
    }

    public void updateTrigger(TubetterServiceConnection connection, TriggerInfo triggerInfo) {
        try {
            connection.updateTrigger(triggerInfo);
        } catch (Exception e) {
            setChanged();
            notifyObservers(new ModelEvent(TRIGGER_MOD, false));

            Logger.put(e);
        }
    }

    public void deleteTrigger(TubetterServiceConnection connection, TriggerInfo triggerInfo) {
        try {
            connection.deleteTrigger(triggerInfo);
        } catch (Exception e) {
            setChanged();
            notifyObservers(new ModelEvent(TRIGGER_DEL, false));

            Logger.put(e);
        }
    }

    private class TriggerSortComparator implements Comparator<TriggerInfo> {
        @Override
        public int compare(TriggerInfo primary, TriggerInfo secondary) {
            // Sorts ascending by row ID: row IDs 9, 2, 5 come out as 2, 5, 9. Branches give the
            // right sign for any long values, since nothing is subtracted.
            if (primary.getRowId() > secondary.getRowId()) {
                return 1;
            } else if (primary.getRowId() == secondary.getRowId()) {
                return 0;
            }
            return -1;
        }
    }

    /**
     * Receives service replies: msg.what picks the operation and ARGS_RESULT tells success. On
     * success ARGS_DATA carries the trigger. Unknown codes are ignored.
     */
    static class ReplyHandler extends Handler {
        private Context context;
        private TriggerModel model;

        public ReplyHandler(Context context, TriggerModel model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // A reply without ARGS_RESULT reads as false and takes the failure branch.
            boolean result = bundle.getBoolean(TubetterService.ARGS_RESULT);

            switch (msg.what) {
                case TubetterService.ADD_TRIGGER_RESP: // トリガー追加
                    if (result) {
                        TriggerInfo triggerInfo = (TriggerInfo) bundle.getSerializable(TubetterService.ARGS_DATA);
                        // A success reply without a trigger returns without notifying anyone.
                        if (triggerInfo == null) { return; }

                        synchronized (model) {
                            // put adds or overwrites by row ID, so a repeated add reply still
                            // leaves one entry.
                            model.triggers.put(triggerInfo.getRowId(), triggerInfo);
                            model.setChanged();
                            // Notification happens inside the synchronized block, so observers run
                            // while the model's lock is held.
                            model.notifyObservers(new ModelEvent(TRIGGER_ADD, true));
                        }
                    } else {
                        model.setChanged();
                        model.notifyObservers(new ModelEvent(TRIGGER_ADD, false));
                    }

                    break;
                case TubetterService.DEL_TRIGGER_RESP: // トリガー削除
                    if (result) {
                        TriggerInfo triggerInfo = (TriggerInfo) bundle.getSerializable(TubetterService.ARGS_DATA);
                        if (triggerInfo == null) { return; }

                        synchronized (model) {
                            // An unknown row ID removes nothing, yet observers still get a
                            // successful TRIGGER_DEL.
                            if (model.triggers.containsKey(triggerInfo.getRowId())) {
                                model.triggers.remove(triggerInfo.getRowId());
                            }
                            model.setChanged();
                            model.notifyObservers(new ModelEvent(TRIGGER_DEL, true));
                        }
                    } else {
                        model.setChanged();
                        model.notifyObservers(new ModelEvent(TRIGGER_DEL, false));
                    }

                    break;
                case TubetterService.MOD_TRIGGER_RESP: // トリガー更新
                    if (result) {
                        TriggerInfo triggerInfo = (TriggerInfo) bundle.getSerializable(TubetterService.ARGS_DATA);
                        if (triggerInfo == null) { return; }

                        synchronized (model) {
                            // A modify reply only replaces an existing trigger. One whose row ID
                            // is absent is not added, though success is still notified.
                            if (model.triggers.containsKey(triggerInfo.getRowId())) {
                                model.triggers.remove(triggerInfo.getRowId());
                                model.triggers.put(triggerInfo.getRowId(), triggerInfo);
                            }
                            model.setChanged();
                            model.notifyObservers(new ModelEvent(TRIGGER_MOD, true));
                        }
                    } else {
                        model.setChanged();
                        model.notifyObservers(new ModelEvent(TRIGGER_MOD, false));
                    }

                    break;
            }
        }
    }
}
