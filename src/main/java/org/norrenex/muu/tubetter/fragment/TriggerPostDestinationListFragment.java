/*
 * Lists a trigger's posting destinations as pairs of rows: one row shows the account icon and
 * name, the other shows the post message. When there are no destinations, an empty message
 * replaces the list. Tapping either row of a pair reports the same destination to the hosting
 * context's Listener, and the add button reports an add request. The trigger arrives through the
 * newInstance arguments and can be replaced by updateTrigger.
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
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TriggerInfo;

public class TriggerPostDestinationListFragment extends Fragment implements
		TriggerFragment {

	public interface Listener {
		public void onPostDestinationListAddButtonClicked();

		public void onPostDestinationSelected(PostDestination destination);
	}

	private ListView listView;
	private TextView emptyMessage;
	private TriggerInfo trigger;
	private View view;
	private Listener listener;
	private ImageListAdapter adapter;
	/**
	 * Maps each list position to its destination. Each destination takes two consecutive
	 * positions, so with two destinations, positions 0 and 1 give the first and positions 2 and 3
	 * give the second.
	 */
	private SparseArray<PostDestination> destinationMap = new SparseArray<PostDestination>();

	public TriggerPostDestinationListFragment() {
	}

	public static TriggerPostDestinationListFragment newInstance(
			TriggerInfo trigger) {
		TriggerPostDestinationListFragment fragment = new TriggerPostDestinationListFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ArgumentKey.TRIGGER, trigger);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			trigger = (TriggerInfo) getArguments().getSerializable(ArgumentKey.TRIGGER);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_trigger_post_destination_list,
				container, false);

		listView = (ListView) view.findViewById(R.id.destinationList);
		emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);
		adapter = new ImageListAdapter(this.getContext());

		updateList();

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				if (listener != null) {
					// The position is looked up in destinationMap rather than in the adapter, so a
					// tap on the message row resolves to the same destination as a tap on the
					// account row.
					listener.onPostDestinationSelected(destinationMap
							.get(position));
				}
			}
		});

		view.findViewById(R.id.btnAdd).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onPostDestinationListAddButtonClicked();
						}
					}
				});

		return view;
	}

	/**
	 * Does nothing until onCreateView has created the adapter and both views; onCreateView then
	 * shows the trigger held. The adapter rows and destinationMap are cleared together so
	 * positions stay aligned.
	 */
	private void updateList() {
		if (view == null) {
			return;
		}

		adapter.clear();
		destinationMap.clear();
		int index = 0;
		for (PostDestination destination : trigger.getDestinationList()) {
			// index advances once per added row, which keeps each map key equal to the adapter
			// position of the row added right after it.
			destinationMap.put(index++, destination);
			ImageListItem accountItem = new ImageListItem(
					AccountTypeMap.ICON_MAP.get(destination.getAccount()
							.getType()), destination.getAccount().getAccount());
			adapter.add(accountItem);
			destinationMap.put(index++, destination);
			// The message row takes an empty string where the account row takes an icon resource.
			ImageListItem messageItem = new ImageListItem("",
					destination.getPostMessage());
			adapter.add(messageItem);
		}

		adapter.notifyDataSetChanged();

		// Visibility follows the adapter count, which is zero only when the trigger has no
		// destinations.
		if (adapter.getCount() == 0) {
			this.emptyMessage.setVisibility(View.VISIBLE);
			this.listView.setVisibility(View.GONE);
		} else {
			this.emptyMessage.setVisibility(View.GONE);
			this.listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void updateTrigger(TriggerInfo trigger) {
		// Before onCreateView has run, the new trigger is only stored, and onCreateView lists it
		// later.
		this.trigger = trigger;
		updateList();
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
