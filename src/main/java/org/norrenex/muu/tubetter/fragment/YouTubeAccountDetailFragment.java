/*
 * Shows one YouTube account as a non-clickable list: an image row for the account, then one row
 * for each channel the content model holds for it. The account comes in through the argument
 * bundle built by newInstance and is read back in onCreate, before onCreateView fills the adapter.
 * While attached, the fragment observes the content model. Each successful content reload is
 * posted back through its handler and rebuilds the rows from scratch.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.adapter.ContentListAdapter;
import org.norrenex.muu.tubetter.adapter.ContentListItem;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.youtube.ChannelInfo;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.util.Logger;

public class YouTubeAccountDetailFragment extends Fragment implements Observer {
    /**
     * Created with the fragment, so it posts to the looper of the thread that constructed it.
     * update uses it to move adapter work onto that thread.
     */
    private Handler handler = new Handler();

    private ContentListAdapter adapter;
    private AccountInfo account;

    /**
     * インスタンスを取得する。
     *
     * @return YouTubeAccountDetailFragmentインスタンス
     */
    public static YouTubeAccountDetailFragment newInstance(AccountInfo accountInfo) {
        // The account goes through arguments rather than a field, so the framework can recreate
        // the fragment with its no-argument constructor and still restore the account.
        YouTubeAccountDetailFragment fragment = new YouTubeAccountDetailFragment();

        Bundle bundle = new Bundle();
        bundle.putSerializable(ArgumentKey.ACCOUNT, accountInfo);

        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * コンストラクタ。
     */
    public YouTubeAccountDetailFragment() { }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        super.onCreate(saveInstanceState);
        if (getArguments() != null) {
            // onCreate runs before onCreateView, which calls updateAdapter and reads this account.
            account = (AccountInfo) getArguments().getSerializable(ArgumentKey.ACCOUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_you_tube_account_detail, container, false);
        // Any exception while building or filling the adapter is logged, and the inflated view is
        // still returned, possibly with no adapter on its list.
        try {
            adapter = new ContentListAdapter(getContext());
            adapter.setClicable(false);
            updateAdapter();
            ((ListView) view.findViewById(R.id.listView)).setAdapter(adapter);
        } catch (Exception e) {
            Logger.put(e, false);
        }
        return view;
    }

    private void updateAdapter() {
        // Skips calls from update that arrive before onCreateView has created the adapter.
        if (adapter == null) { return; }

        // Rows are rebuilt from scratch each time, so the account row comes first and a reload
        // never duplicates channels.
        adapter.clear();

        // アカウント行
        adapter.add(new ContentListItem(
                ContentListItem.TYPE_IMAGE_LIST,
                1,
                AccountTypeMap.ICON_MAP.get(account.getType()),
                account.getAccount()));

        // チャンネル行
        for (ChannelInfo channelInfo : ((ContentModel) ModelLocator.getInstance().<ContentModel>getModel(Model.CONTENT))
                .getChannels(account)) {
            // One channel row per ChannelInfo, in the order of the content model's list. An
            // account with no channels gets only the account row.
            adapter.add(new ContentListItem(
                    ContentListItem.TYPE_CHANNEL,
                    2,
                    channelInfo
            ));
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Context context) {
        // Registration here is paired with removal in onDetach, so a detached fragment stops
        // receiving reloads.
        super.onAttach(context);

        ((ContentModel) ModelLocator.getInstance().<ContentModel>getModel(Model.CONTENT)).addObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        ((ContentModel) ModelLocator.getInstance().<ContentModel>getModel(Model.CONTENT)).deleteObserver(this);
    }

    @Override
    public void update(Observable observable, final Object o) {
        // Notifications whose argument is not a ModelEvent are ignored.
        if (!(o instanceof ModelEvent)) { return; }

        final ModelEvent modelEvent = (ModelEvent) o;

        // The sender's type is checked before the code because codes overlap across models:
        // CONTENT_RLD and AccountModel's ACCOUNT_RLD are both 4.
        if (observable instanceof ContentModel) {
            if (modelEvent.getFunction() == ContentModel.CONTENT_RLD) {
                if (!modelEvent.isSuccess()) { return; }

                // notifyObservers calls update on whatever thread ran the reload, so the rebuild
                // is posted to the handler instead of running here. A failed reload leaves the
                // list as it is.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdapter();
                    }
                });
            }
        }
    }
}
