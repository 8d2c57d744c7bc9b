/*
 * Shows how many posting destinations a trigger has and forwards presses of the modify button,
 * with that trigger, to the hosting context's Listener. It also checks whether a trigger's
 * destinations are complete. The trigger comes from the arguments set by newInstance. It can be
 * replaced later through updateTrigger, which rewrites the summary once the view exists.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TriggerInfo;

public class TriggerPostDestinationFragment extends Fragment implements
		TriggerFragment {

	public interface Listener {
		public void onPostDestinationModifyButtonClicked(TriggerInfo trigger);
	}

	private TriggerInfo trigger;
	private View view;
	private Listener listener;

	public TriggerPostDestinationFragment() {
	}

	public static TriggerPostDestinationFragment newInstance(TriggerInfo trigger) {
		TriggerPostDestinationFragment fragment = new TriggerPostDestinationFragment();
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
		view = inflater.inflate(R.layout.fragment_trigger_post_destination,
				container, false);

		// The view field is assigned just above, so updateText fills the summary now instead of
		// returning early.
		updateText();

		((View) view.findViewById(R.id.btnModify))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (listener != null) {
							listener.onPostDestinationModifyButtonClicked(trigger);
						}
					}
				});

		return view;
	}

	private void updateText() {
		if (view == null) {
			return;
		}

		// An empty list shows the no-destination text. Otherwise the count fills the summary
		// string, so three destinations give the summary pattern filled with 3.
		if (trigger.getDestinationList().size() == 0) {
			((TextView) view.findViewById(R.id.destinationText))
					.setText(getString(R.string.destination_non));
		} else {
			((TextView) view.findViewById(R.id.destinationText))
					.setText(getString(R.string.destination_summary,
							Integer.valueOf(trigger.getDestinationList()
									.size())));
		}
	}

	/**
	 * A trigger is valid only when it has at least one destination and each destination has an
	 * account and a non-null, non-empty post message. The first destination that fails ends the
	 * check with false.
	 */
	public boolean isValid(TriggerInfo trigger) {
		List<PostDestination> destinations = trigger.getDestinationList();
		if (destinations.isEmpty()) {
			return false;
		}

		for (PostDestination destination : destinations) {
			if (destination.getAccount() == null) {
				return false;
			}
			if (destination.getPostMessage() == null
					|| "".equals(destination.getPostMessage())) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void updateTrigger(TriggerInfo trigger) {
		// Before onCreateView has run, the new trigger is only stored, and onCreateView shows it
		// later.
		this.trigger = trigger;
		updateText();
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
