/*
 * Holds the app's account list in memory and tells observers about reloads and about the results
 * of add, update and delete. Reads come from the content resolver in reload. Writes go to the
 * service through a connection from bindService, and the service's reply reaches ReplyHandler.
 * ReplyHandler patches the in-memory list, notifies with a ModelEvent and then reloads the content
 * and trigger models, plus the log model after an add. Every notification is preceded by
 * setChanged, because Observable skips notifyObservers otherwise.
 */
package org.norrenex.muu.tubetter.model;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.db.ContentResolverHelper;
import org.norrenex.muu.tubetter.service.TubetterService;
import org.norrenex.muu.tubetter.util.Logger;

public class AccountModel extends Observable implements Model {
    public static final int ACCOUNT_ADD = 1;
    public static final int ACCOUNT_UPD = 2;
    public static final int ACCOUNT_DEL = 3;
    public static final int ACCOUNT_RLD = 4;

    /**
     * Replaced wholesale by reload and patched in place by ReplyHandler, which locks on the model
     * while doing so.
     */
    private List<AccountInfo> accounts = new ArrayList<>();

    private Context context;
    /**
     * Set only in reload, so it reports whether the list has been read at least once.
     */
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
     * Each call makes a new connection whose replies go to a new ReplyHandler created on the
     * calling thread, which therefore needs a looper. Keep the returned connection for the write
     * methods and for unbindService.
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

    @Override
    protected void finalize() {
        try { super.finalize(); } catch (Throwable e) { }
    }

    /**
     * Observers get ACCOUNT_RLD with success true on every reload. The event carries no list, so
     * observers call getAccounts afterwards.
     */
    public void reload() {
        accounts = ContentResolverHelper.getAccounts(context);

        initialized = true;

        setChanged();
        notifyObservers(new ModelEvent(ACCOUNT_RLD, true));
    }

    public List<AccountInfo> getAccounts() {
        // コピーして返す。
        return new ArrayList<>(accounts);
    }

    /**
     * An account whose category is BOTH is returned for any requested category. Any other account
     * is returned only when its category equals the one asked for.
     */
    public List<AccountInfo> getAccounts(AccountCategory category) {
        List<AccountInfo> list = new ArrayList<>();
        for (AccountInfo accountInfo : accounts) {
            if (accountInfo.getCategory() != category && accountInfo.getCategory() != AccountCategory.BOTH) {
                continue;
            }

            list.add(accountInfo);
        }

        return list;
    }

    public List<AccountInfo> getAccounts(AccountType type) {
        List<AccountInfo> list = new ArrayList<>();
        for (AccountInfo accountInfo : accounts) {
            if (accountInfo.getType() == type) { list.add(accountInfo); }
        }

        return list;
    }

    /**
     * Same category rule as above, and the type must also match exactly.
     */
    public List<AccountInfo> getAccounts(AccountCategory category, AccountType type) {
        List<AccountInfo> list = new ArrayList<>();
        for (AccountInfo accountInfo : accounts) {
            if ((accountInfo.getCategory() != category && accountInfo.getCategory() != AccountCategory.BOTH)
                    || accountInfo.getType() != type) { continue; }
            list.add(accountInfo);
        }

        return list;
    }

    /**
     * Linear search by row ID; returns null when no account has it.
     */
    public AccountInfo getAccount(long rowId) {
        for (AccountInfo accountInfo : accounts) {
            if (accountInfo.getRowId() == rowId) {
                return accountInfo;
            }
        }

        return null;
    }

    /**
     * The service replies asynchronously, so success is reported later by ReplyHandler. Only an
     * exception while sending is reported here, as a failed ACCOUNT_ADD carrying the exception
     * message. Update and delete below follow the same pattern.
     */
    public void addAccount(TubetterServiceConnection connection, AccountInfo accountInfo) {
        try {
            connection.addAccount(accountInfo);
        } catch (Exception e) {
            Logger.put(e);
            setChanged();
            notifyObservers(new ModelEvent(ACCOUNT_ADD, false, e.getMessage()));
        }
    }

    public void updateAccount(TubetterServiceConnection connection, AccountInfo accountInfo) {
        try {
            connection.updateAccount(accountInfo);
        } catch (Exception e) {
            Logger.put(e);
            setChanged();
            notifyObservers(new ModelEvent(ACCOUNT_UPD, false, e.getMessage()));
        }
    }

    public void deleteAccount(TubetterServiceConnection connection, AccountInfo accountInfo) {
        try {
            connection.deleteAccount(accountInfo);
        } catch (Exception e) {
            Logger.put(e);
            setChanged();
            notifyObservers(new ModelEvent(ACCOUNT_DEL, false, e.getMessage()));
        }
    }

    /**
     * Receives service replies. msg.what selects the operation and ARGS_RESULT tells success.
     * ARGS_DATA holds the account on success and the error message on failure.
     */
    static class ReplyHandler extends Handler {
        private Context context;
        private AccountModel model;

        public ReplyHandler(Context context, AccountModel model) {
            this.context = context;
            this.model = model;
        }

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // A reply without ARGS_RESULT reads as false and takes the failure branch.
            boolean result = bundle.getBoolean(TubetterService.ARGS_RESULT);

            switch (msg.what) {
                case TubetterService.ADD_ACCOUNT_RESP: // アカウント追加
                    if (result) {
                        synchronized (model) {
                            // The added account is appended at the end of the list.
                            model.accounts.add((AccountInfo) bundle.getSerializable(TubetterService.ARGS_DATA));
                        }

                        model.setChanged();
                        model.notifyObservers(new ModelEvent(ACCOUNT_ADD, true));

                        // These reloads run after this model's observers are notified, and each
                        // reload then notifies its own observers.
                        ModelLocator.getInstance()
                                .<ContentModel>getModel(Model.CONTENT).reload();
                        ModelLocator.getInstance()
                                .<TriggerModel>getModel(Model.TRIGGER).reload();
                        ModelLocator.getInstance()
                                .<LogModel>getModel(Model.LOG).reload();
                    } else {
                        String exceptionMessage = bundle.getString(TubetterService.ARGS_DATA);

                        model.setChanged();
                        model.notifyObservers(new ModelEvent(ACCOUNT_ADD, false, exceptionMessage));
                    }

                    break;
                case TubetterService.MOD_ACCOUNT_RESP: // アカウント更新
                    if (result) {
                        AccountInfo accountInfo = (AccountInfo) bundle.getSerializable(TubetterService.ARGS_DATA);
                        // A success reply without an account returns without notifying anyone.
                        if (accountInfo == null) { return; }

                        synchronized (model) {
                            // Iterates a copy so that removing from the real list inside the loop
                            // does not throw ConcurrentModificationException.
                            for (AccountInfo existInfo : new ArrayList<AccountInfo>(model.accounts)) {
                                if (existInfo.getRowId() == accountInfo.getRowId()) {
                                    model.accounts.remove(existInfo);
                                    // The replacement is appended, so an updated account moves to
                                    // the end of the list. An account whose row ID is not found is
                                    // not added, though success is still notified.
                                    model.accounts.add(accountInfo);
                                    break;
                                }
                            }
                        }

                        model.setChanged();
                        model.notifyObservers(new ModelEvent(ACCOUNT_UPD, true));

                        ModelLocator.getInstance()
                                .<ContentModel>getModel(Model.CONTENT).reload();
                        ModelLocator.getInstance()
                                .<TriggerModel>getModel(Model.TRIGGER).reload();
                    } else {
                        String exceptionMessage = bundle.getString(TubetterService.ARGS_DATA);

                        model.setChanged();
                        model.notifyObservers(new ModelEvent(ACCOUNT_UPD, false, exceptionMessage));
                    }

                    break;
                case TubetterService.DEL_ACCOUNT_RESP: // アカウント削除
                    if (result) {
                        AccountInfo accountInfo = (AccountInfo) bundle.getSerializable(TubetterService.ARGS_DATA);
                        if (accountInfo == null) { return; }

                        synchronized (model) {
                            // Only the first entry with the same row ID is removed. If none
                            // matches, observers still get a successful ACCOUNT_DEL.
                            for (AccountInfo existInfo : new ArrayList<AccountInfo>(model.accounts)) {
                                if (existInfo.getRowId() == accountInfo.getRowId()) {
                                    model.accounts.remove(existInfo);
                                    break;
                                }
                            }
                        }

                        model.setChanged();
                        model.notifyObservers(new ModelEvent(ACCOUNT_DEL, true));

                        ModelLocator.getInstance()
                                .<ContentModel>getModel(Model.CONTENT).reload();
                        ModelLocator.getInstance()
                                .<TriggerModel>getModel(Model.TRIGGER).reload();
                    } else {
                        String exceptionMessage = bundle.getString(TubetterService.ARGS_DATA);

                        model.setChanged();
                        model.notifyObservers(new ModelEvent(ACCOUNT_DEL, false, exceptionMessage));
                    }

                    break;
            }
        }
    }
}
