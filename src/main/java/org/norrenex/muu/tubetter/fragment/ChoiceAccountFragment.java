/*
 * Lists the account types a user may add, each with its icon and display name, and reports the
 * tapped type to the host's Listener. createList walks AccountTypeMap.DISPLAY_MAP in its iteration
 * order and skips types that AdditionalFunctionManager reports as unavailable. It also records in
 * accountMap which type each list position stands for, and the click handler reads that map by
 * position.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.adapter.ImageListAdapter;
import org.norrenex.muu.tubetter.adapter.ImageListItem;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;

public class ChoiceAccountFragment extends Fragment {

    private Listener listener;

    /**
     * Maps list position to account type. It is needed because skipped types make list positions
     * differ from the map's own order.
     */
    private SparseArray<AccountType> accountMap = new SparseArray<>();

    public ChoiceAccountFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_account, container, false);

        TextView text = (TextView) view.findViewById(R.id.textmsg);
        text.setText(getString(R.string.activity_add_account_message));

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if(listener != null) {
                    // Looks up the type by row position; the tap is ignored when there is no host
                    // listener.
                    listener.onAccountSelected(accountMap.get(position));
                }
            }
        });
        ImageListAdapter adapter = new ImageListAdapter(getContext());
        createList(adapter);

        listView.setAdapter(adapter);
        return view;
    }

    /**
     * The index advances only when a row is added, so positions stay dense. If the second of three
     * keys is unavailable, the third key is stored at position 1 to match its row.
     */
    private void createList(ImageListAdapter adapter) {
        int index = 0;
         for(AccountType key : AccountTypeMap.DISPLAY_MAP.keySet()) {
             if(!AdditionalFunctionManager.getInstance().isAvailable(key)) {
                 continue;
             }
             adapter.add(new ImageListItem(AccountTypeMap.ICON_MAP.get(key), AccountTypeMap.DISPLAY_MAP.get(key)));
             accountMap.put(index++, key);
         }
    }

    public interface Listener {
        void onAccountSelected(AccountType type);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }
}
