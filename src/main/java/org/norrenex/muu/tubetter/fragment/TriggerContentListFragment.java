/*
 * Lists the content entries of a TriggerInfo, one row per entry, each with its account type's icon
 * and its account name, and shows an empty-state message instead when there are none. The trigger
 * arrives through the arguments in onCreate and can be replaced later through updateTrigger. Both
 * paths feed updateList, which rebuilds the adapter's rows from the trigger. Row taps and the add
 * button go to the host's Listener, which is captured in onAttach and cleared in onDetach.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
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
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;

/**
 * Lists the trigger's watched contents, one row per account. Twin of
 * TriggerPostDestinationListFragment.
 */
public class TriggerContentListFragment extends Fragment implements
		TriggerFragment {

	/**
	 * Callbacks for the host; they reach it only if the context this fragment attaches to
	 * implements this interface.
	 */
	public interface Listener {
		public void onContentListAddButtonClicked();

		public void onContentListSelectContentAccount(TargetContent targetContent);
	}

	private ListView listView;
	private TextView emptyMessage;
	/**
	 * Set from the arguments in onCreate and replaced by updateTrigger; updateList reads its
	 * content list, so it must be set before the view is created.
	 */
	private TriggerInfo trigger;
	private Listener listener;
	private ImageListAdapter adapter;

	public TriggerContentListFragment() {
	}

	public static TriggerContentListFragment newInstance(TriggerInfo trigger) {
		TriggerContentListFragment fragment = new TriggerContentListFragment();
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
		View view = inflater.inflate(R.layout.fragment_trigger_content_list,
				container, false);

		listView = (ListView) view.findViewById(R.id.contentList);
		emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);
		// Created before updateList, because updateList fills this adapter.
		adapter = new ImageListAdapter(this.getContext());

		updateList();

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long id) {
				// Each row's item holds the TargetContent it was built from, so the tapped entry
				// itself, not just its label, goes to the host.
				if (listener != null) {
					listener.onContentListSelectContentAccount(
							(TargetContent) ((ImageListItem) adapter.getItem(position)).getContent());
				}
			}
		});

		view.findViewById(R.id.btnAdd).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (listener != null) {
							listener.onContentListAddButtonClicked();
						}
					}
				});

		return view;
	}

	private void updateList() {
		// Clearing first makes a later updateTrigger replace the rows rather than append them
		// after the old ones.
		adapter.clear();
		for (TargetContent content : trigger.getContentList()) {
			// Icon comes from the account's type through ICON_MAP; the row text is the account
			// name, and the entry rides along as the item's content.
			adapter.add(new ImageListItem(
					AccountTypeMap.ICON_MAP.get(content.getAccount().getType()),
					content.getAccount().getAccount(), content));
		}
		adapter.notifyDataSetChanged();

		// Exactly one of the two views is visible: with zero rows the message shows and the list
		// is gone, otherwise the reverse.
		emptyMessage.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
		listView.setVisibility(adapter.getCount() == 0 ? View.GONE : View.VISIBLE);
	}

	@Override
	public void updateTrigger(TriggerInfo trigger) {
		// Needs onCreateView to have run, since updateList uses the adapter and views created
		// there.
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
