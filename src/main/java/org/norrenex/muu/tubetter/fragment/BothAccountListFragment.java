/*
 * Shows the account model's accounts in two lists: one for accounts in the CONTENT category and
 * one for those in POST, with BOTH accounts appearing in each. A tap on either list passes the
 * row's AccountInfo to the host's Listener, which is taken from the context in onAttach and
 * dropped in onDetach. While attached, the fragment observes the account model, and each
 * successful ModelEvent from it reposts updateAdapter through the handler to refill both adapters.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.adapter.ImageListAdapter;
import org.norrenex.muu.tubetter.adapter.ImageListItem;
import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;

public class BothAccountListFragment extends Fragment implements Observer {

    private ImageListAdapter contentAdapter;
    private ImageListAdapter postAdapter;

    /**
     * Created with the fragment, so posted rebuilds run on the looper of the constructing thread
     * rather than on the model's notifying thread.
     */
    private Handler handler = new Handler();

    private Listener listener;

    public BothAccountListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_both_account_list, container, false);

        contentAdapter = new ImageListAdapter(getContext());
        postAdapter = new ImageListAdapter(getContext());

        // Filling the adapters before setAdapter lets both lists show every account on their first
        // layout.
        updateAdapter();

        ListView contentList = (ListView) view.findViewById(R.id.contenxt_list);
        contentList.setAdapter(contentAdapter);

        ListView postList = (ListView) view.findViewById(R.id.post_list);
        postList.setAdapter(postAdapter);

        // Only rows whose content is an AccountInfo are forwarded, and a tap does nothing when
        // there is no host listener.
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null) {
                    ImageListItem item =
                            (ImageListItem) contentAdapter.getItem(position);
                    if(item.getContent() instanceof  AccountInfo) {
                        listener.onAccountSelected((AccountInfo) item.getContent());
                    }

                }

            }
        });
        postList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null) {
                    ImageListItem item =
                            (ImageListItem) postAdapter.getItem(position);
                    if(item.getContent() instanceof  AccountInfo) {
                        listener.onAccountSelected((AccountInfo) item.getContent());
                    }
                }
            }
        });

        return view;
    }

    /**
     * Rebuilds both lists from the full account list in the model's order. The null check on
     * postAdapter stands for both adapters because onCreateView creates them together, so a model
     * event before onCreateView is dropped.
     */
    private void updateAdapter() {
        if(this.postAdapter == null) {
            return;
        }
        this.contentAdapter.clear();
        this.postAdapter.clear();

        AccountModel model =
                ModelLocator.getInstance().getModel(Model.ACCOUNT);
        for(AccountInfo info : model.getAccounts()) {
            // CONTENT and BOTH accounts go to the content list, and POST and BOTH accounts go to
            // the post list, so one BOTH account yields two rows. An account in any other category
            // appears in neither list.
            if(info.getCategory() == AccountCategory.CONTENT
                    || info.getCategory() == AccountCategory.BOTH) {
                this.contentAdapter.add(new ImageListItem(AccountTypeMap.ICON_MAP.get(info.getType()), info.getAccount(), info));
            }
            if(info.getCategory() == AccountCategory.POST
                    || info.getCategory() == AccountCategory.BOTH) {
                this.postAdapter.add(new ImageListItem(AccountTypeMap.ICON_MAP.get(info.getType()), info.getAccount(), info));
            }
        }
        this.contentAdapter.notifyDataSetChanged();
        this.postAdapter.notifyDataSetChanged();

    }

    @Override
    public void update(Observable observable, Object data) {
        if(!(data instanceof ModelEvent)) {
            return;
        }

        ModelEvent event = (ModelEvent) data;
        // Only successful events from the account model trigger a rebuild. It is posted because
        // the model may notify from another thread.
        if(observable instanceof AccountModel && event.isSuccess()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateAdapter();
                }
            });
        }

    }

    /**
     * Implemented by the host context to receive the account that was tapped.
     */
    public interface Listener {
        void onAccountSelected(AccountInfo info);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement Listener still gets both lists, but taps are ignored.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }

        AccountModel model =
                ModelLocator.getInstance().getModel(Model.ACCOUNT);
        model.addObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
        AccountModel model =
                ModelLocator.getInstance().getModel(Model.ACCOUNT);
        model.deleteObserver(this);
    }
}
