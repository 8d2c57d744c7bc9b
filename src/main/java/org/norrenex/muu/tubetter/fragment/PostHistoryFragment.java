/*
 * Lists the log model's post history, one row per entry. Each row shows success or failure, the
 * execution time, the posting account's icon and name, and the message. updateAdapter rebuilds the
 * whole list from the log and account models and switches between the list and an empty message.
 * While attached, the fragment observes the log model and posts a rebuild through a Handler on
 * each successful event. A private adapter builds the rows from a private item type that holds an
 * icon resource, an account label and the history entry.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.PostHistory;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.LogModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;

public class PostHistoryFragment extends Fragment implements Observer {

    /**
     * Created in onCreateView; updateAdapter does nothing while it is null, which covers refreshes
     * that arrive before the view exists.
     */
    private PostHistoryListAdapter adapter;
    private ListView listView;
    private TextView emptyMessage;
    /**
     * A Handler made with no arguments binds to the Looper of the thread that constructs the
     * fragment, so posted refreshes run on that thread.
     */
    private Handler handler = new Handler();

    public PostHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_post_history, container, false);
        listView = (ListView) view.findViewById(R.id.listView);
        emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);

        // The adapter is filled before the list gets it, so the first layout already shows the
        // rows.
        adapter = new PostHistoryListAdapter(getContext());
        updateAdapter();

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        return view;
    }

    private void updateAdapter() {
        if (adapter == null)
            return;

        // Each call rebuilds the rows from scratch; none is updated in place.
        adapter.clear();

        LogModel logModel = ModelLocator.getInstance().getModel(Model.LOG);
        AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);

        List<PostHistory> postHistories = logModel.getPostHistories();
        for (int i = 0; i < postHistories.size(); i++) {
            PostHistory postHistory = postHistories.get(i);
            // The account is looked up for each entry, and an entry whose account id the account
            // model cannot resolve still gets a row.
            AccountInfo accountInfo = accountModel.getAccount(postHistory.getPostAccountId());

            if (accountInfo == null) {
                // Placeholder for a missing account: the unknown drawable and the literal label
                // Unknown.
                adapter.add(new PostHistoryListItem(R.drawable.unknown, "Unknown", postHistory));
            } else {
                adapter.add(new PostHistoryListItem(AccountTypeMap.ICON_MAP.get(accountInfo.getType()),accountInfo.getAccount(),postHistory));
            }
        }
        // Tells the ListView that the row set changed, so it reads the new count and rows.
        adapter.notifyDataSetChanged();

        // With no history entries only the empty message is shown. The list is GONE, so it takes
        // no space.
        if (adapter.getCount() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Registered on attach and removed on detach, so the fragment hears log events only while
        // attached.
        LogModel logModel = ModelLocator.getInstance().getModel(Model.LOG);
        logModel.addObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        LogModel logModel = ModelLocator.getInstance().getModel(Model.LOG);
        logModel.deleteObserver(this);
    }

    @Override
    public void update(Observable o, Object data) {
        if (!(data instanceof ModelEvent)) return;

        ModelEvent event = (ModelEvent) data;

        // Only events from the log model count, and a failed event triggers no refresh.
        if (!(o instanceof LogModel))
            return;

        if (event.isSuccess()) {
            // The rebuild is posted rather than run here, so it runs on the Handler's thread
            // whichever thread the model notified from.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    updateAdapter();
                }
            });
        }
    }

    /**
     * Data for one row: the icon resource id, the account label, and the history entry from which
     * the rest of the row is read.
     */
    private class PostHistoryListItem {
        private int resourceId;
        private String account;
        private PostHistory postHistory;

        public PostHistoryListItem(int resourceId, String account, PostHistory postHistory) {
            this.resourceId = resourceId;
            this.account = account;
            this.postHistory = postHistory;
        }

        public int getResourceId() {
            return resourceId;
        }

        public void setResourceId(int resourceId) {
            this.resourceId = resourceId;
        }

        public String getAccount() {
            return account;
        }

        public void setAccount(String account) {
            this.account = account;
        }

        public PostHistory getPostHistory() {
            return postHistory;
        }

        public void setPostHistory(PostHistory postHistory) {
            this.postHistory = postHistory;
        }
    }

    /**
     * Adapter over a plain list filled through clear and add. Callers must call
     * notifyDataSetChanged themselves after changing it, as updateAdapter does.
     */
    private class PostHistoryListAdapter extends BaseAdapter {

        private List<PostHistoryListItem> items = new ArrayList<>();

        private LayoutInflater layoutInflater = null;

        private Context context;

        public PostHistoryListAdapter(Context context) {
            this.context = context;
            layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            items.clear();
        }

        public void add(PostHistoryListItem item) {
            items.add(item);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the position, because items carry no id of their own.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            PostHistoryListItem item = items.get(position);

            View view;
            // A recycled row view is reused and its fields are written again below. The image is
            // skipped when the resource id is 0.
            if(convertView != null) {
                view = convertView;
            }else{
                view = layoutInflater.inflate(R.layout.post_history_list_item, parent, false);
            }

            String result;
            // The result label comes from the entry's success flag, as the success or the failed
            // string resource.
            if (item.getPostHistory().isSuccess()) {
                result = getString(R.string.success);
            } else {
                result = getString(R.string.failed);
            }

            TextView resultText = (TextView) view.findViewById(R.id.result);
            resultText.setText(result);

            // Short date and medium time, applied to the entry's creation time.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

            TextView executeTimeText = (TextView) view.findViewById(R.id.executeTime);
            executeTimeText.setText(format.format(item.getPostHistory().getCreateTime()));

            // A resource id of 0 means no icon, so the image view is left as it is.
            if(item.getResourceId() != 0) {
                ImageView image = (ImageView) view.findViewById(R.id.imageView);
                image.setImageDrawable(null);
                image.setImageBitmap(null);
                image.setImageBitmap(BitmapFactory.decodeResource(context.getResources(), item.getResourceId()));
            }

            TextView accountText = (TextView) view.findViewById(R.id.account);
            accountText.setText(item.getAccount());

            TextView messageText = (TextView) view.findViewById(R.id.message);
            messageText.setText(item.getPostHistory().getMessage());

            return view;
        }
    }
}
