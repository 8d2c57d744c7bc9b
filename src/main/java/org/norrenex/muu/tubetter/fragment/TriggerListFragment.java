/*
 * Shows every trigger held by the trigger model as a list row, and rebuilds the list whenever the
 * model reports a successful change. onAttach registers the fragment as an observer of the model
 * and onDetach removes it. onCreateView creates the adapter and fills it through updateAdapter.
 * update runs on whatever thread notifies the observers, so it posts the rebuild through the
 * handler instead of touching the adapter directly. Each row shows the trigger's condition text,
 * one line per source account and one line per posting destination, and tapping a row passes its
 * trigger to the hosting context's Listener.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.constants.TargetTypeMap;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TriggerModel;

public class TriggerListFragment extends Fragment implements Observer {

	/**
	 * Implemented by the hosting context. onAttach picks it up only when the context implements
	 * it; otherwise taps on rows are ignored.
	 */
	public interface Listener {
		public void onTriggerSelected(TriggerInfo trigger);
	}

	private Listener listener;

	private TriggerAdapter adapter;

	/**
	 * Created together with the fragment, so posted refreshes run on the Looper of the thread that
	 * constructed it, which is where the list view is changed.
	 */
	private Handler handler = new Handler();

	public TriggerListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_trigger_list, container,
				false);

		// The adapter must exist before updateAdapter runs, because updateAdapter returns early
		// while it is null. Model events that arrive before this point change nothing, and the
		// list is filled here instead.
		adapter = new TriggerAdapter(getContext());
		updateAdapter();

		((ListView) view.findViewById(R.id.trigger_list))
				.setAdapter(adapter);
		((ListView) view.findViewById(R.id.trigger_list))
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int position, long id) {
						ListView lv = (ListView) adapterView;
						// getItem returns the TriggerListItem objects that updateAdapter added, so
						// this cast holds for every position.
						TriggerListItem item = (TriggerListItem) lv
								.getItemAtPosition(position);
						if (listener != null) {
							listener.onTriggerSelected(item.getTrigger());
						}
					}
				});
		return view;
	}

	private void updateAdapter() {

		if (adapter == null)
			return;

		// The list is rebuilt from scratch. Clearing first means a trigger removed from the model
		// disappears, and no trigger is shown twice.
		adapter.clear();

		TriggerModel model = ModelLocator.getInstance()
				.getModel(Model.TRIGGER);

		for (TriggerInfo trigger : model.getTriggers()) {

			TriggerListItem item = new TriggerListItem();
			item.setTrigger(trigger);
			item.setContentResources(new ArrayList<String>());
			item.setDestinationResources(new ArrayList<String>());

			adapter.add(item);
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * A list-backed adapter. clear and add change only the backing list, so callers must call
	 * notifyDataSetChanged afterwards, as updateAdapter does.
	 */
	class TriggerAdapter extends BaseAdapter {

		private List<TriggerListItem> items = new ArrayList<TriggerListItem>();
		private LayoutInflater inflater = null;
		private Context context;

		public TriggerAdapter(Context c) {
			this.context = c;
			inflater = (LayoutInflater) c
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void clear() {
			items.clear();
		}

		public void add(TriggerListItem item) {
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
			// Row ids are just positions. They shift when the list is rebuilt and do not identify
			// a trigger.
			return position;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {

			// A fresh row is inflated on each call instead of reusing the passed view, so the
			// content and destination containers start empty before rows are appended to them.
			View v = inflater.inflate(R.layout.trigger_list_item, parent, false);
			TriggerInfo trigger = items.get(position).getTrigger();

			// 通知条件を表示
			TextView conditionText = (TextView) v.findViewById(R.id.condition);
			String pattern = "";

			// Schedule triggers show a list of days plus a time. Every other condition is
			// formatted with the trigger's single specified number.
			if (trigger.getCondition() == Condition.SCHEDULE) {
				String days = "";

				// Days are appended Sunday through Saturday, and a slash is added only when a day
				// is already present. With Monday and Friday set, days becomes the monday string,
				// a slash, then the friday string; with no day set it stays empty.
				if (trigger.getScheduleSunday()) {
					days += TriggerListFragment.this.getString(R.string.sunday);
				}
				if (trigger.getScheduleMonday()) {
					if (!"".equals(days)) {
						days += "/";
					}
					days += TriggerListFragment.this
							.getString(R.string.monday);
				}
				if (trigger.getScheduleTuesday()) {
					if (!"".equals(days)) {
						days += "/";
					}
					days += TriggerListFragment.this
							.getString(R.string.tuesday);
				}
				if (trigger.getScheduleWednesday()) {
					if (!"".equals(days)) {
						days += "/";
					}
					days += TriggerListFragment.this
							.getString(R.string.wednesday);
				}
				if (trigger.getScheduleThursday()) {
					if (!"".equals(days)) {
						days += "/";
					}
					days += TriggerListFragment.this
							.getString(R.string.thursday);
				}
				if (trigger.getScheduleFriday()) {
					if (!"".equals(days)) {
						days += "/";
					}
					days += TriggerListFragment.this.getString(R.string.friday);
				}
				if (trigger.getScheduleSaturday()) {
					if (!"".equals(days)) {
						days += "/";
					}
					days += TriggerListFragment.this
							.getString(R.string.saturday);
				}

				// The display pattern is looked up by the condition's value and filled with the
				// day list, the hour and the minute, in that order.
				pattern = getString(ConditionMap.CONDITION_DISPLAY_MAP
						.get(trigger.getCondition().getValue()), days, Integer
						.valueOf(trigger.getScheduleTime()),
						Integer.valueOf(trigger.getScheduleMin()));
			} else {
				// Non-schedule patterns take one argument, the specified number boxed as a Long.
				pattern = getString(ConditionMap.CONDITION_DISPLAY_MAP
						.get(trigger.getCondition().getValue()), Long
						.valueOf(trigger.getSpecifiedNumber()));
			}
			conditionText.setText(pattern);

			// 取得元表示
			LinearLayout lContentLayout = (LinearLayout) v
					.findViewById(R.id.contentContainer);
			for (int i = 0; i < trigger.getContentList().size(); i++) {
				LinearLayout l = new LinearLayout(context);

				TargetContent content = trigger.getContentList().get(i);
				// Unboxing the looked-up resource id into an int requires every account type used
				// here to have an entry in the icon map.
				int accountImage = AccountTypeMap.ICON_MAP.get(content
						.getAccount().getType());

				l.setOrientation(LinearLayout.HORIZONTAL);
				ImageView sImageView = new ImageView(context);
				sImageView.setImageBitmap(BitmapFactory.decodeResource(
						context.getResources(), accountImage));
				LinearLayout.LayoutParams si = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				si.setMargins(0, 0, 10, 5);
				// These width and height values replace the WRAP_CONTENT given to the constructor,
				// so the icon is a fixed 96 by 96 pixels, with a 10 pixel right margin and a 5
				// pixel bottom margin.
				si.width = 96;
				si.height = 96;
				si.gravity = Gravity.CENTER_VERTICAL;
				sImageView.setLayoutParams(si);
				l.addView(sImageView);
				TextView sText = new TextView(context);
				// The text has two lines: the account name, then the target content string filled
				// with the trigger's target type name and the number of targets in this source.
				sText.setText(content.getAccount().getAccount()
						+ "\n"
						+ TriggerListFragment.this.getString(
								R.string.target_content_display, TargetTypeMap.DISPLAY_NAME
										.get(trigger.getTargetType()), Integer
										.valueOf(content.getTarget().size())));
				LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				st.gravity = Gravity.CENTER_VERTICAL;
				sText.setLayoutParams(st);
				l.addView(sText);
				lContentLayout.addView(l);
			}

			// 投稿先表示
			LinearLayout lDestinationLayout = (LinearLayout) v
					.findViewById(R.id.destinationContainer);
			// Destination rows repeat the source row layout but show only the account name.
			for (int i = 0; i < trigger.getDestinationList().size(); i++) {
				LinearLayout l = new LinearLayout(context);

				PostDestination destination = trigger.getDestinationList()
						.get(i);
				int accountImage = AccountTypeMap.ICON_MAP.get(destination
						.getAccount().getType());

				l.setOrientation(LinearLayout.HORIZONTAL);
				ImageView sImageView = new ImageView(context);
				sImageView.setImageBitmap(BitmapFactory.decodeResource(
						context.getResources(), accountImage));
				LinearLayout.LayoutParams si = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				si.setMargins(0, 0, 10, 5);
				si.width = 96;
				si.height = 96;
				si.gravity = Gravity.CENTER_VERTICAL;
				sImageView.setLayoutParams(si);
				l.addView(sImageView);
				TextView sText = new TextView(context);
				sText.setText(destination.getAccount().getAccount());
				LinearLayout.LayoutParams st = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				st.gravity = Gravity.CENTER_VERTICAL;
				sText.setLayoutParams(st);
				l.addView(sText);
				lDestinationLayout.addView(l);
			}
			return v;
		}
	}

	/**
	 * Pairs a trigger with two string lists. updateAdapter sets both lists to new empty lists, and
	 * getView reads only the trigger.
	 */
	class TriggerListItem {

		private TriggerInfo trigger;
		private List<String> destinationResources = new ArrayList<String>();
		private List<String> contentResources = new ArrayList<String>();

		public TriggerListItem() {
		}

		public List<String> getDestinationResources() {
			return destinationResources;
		}

		public void setDestinationResources(List<String> destinationResources) {
			this.destinationResources = destinationResources;
		}

		public List<String> getContentResources() {
			return contentResources;
		}

		public void setContentResources(List<String> contentResources) {
			this.contentResources = contentResources;
		}

		public TriggerInfo getTrigger() {
			return trigger;
		}

		public void setTrigger(TriggerInfo trigger) {
			this.trigger = trigger;
		}
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications whose payload is not a ModelEvent are ignored.
		if (!(data instanceof ModelEvent)) {
			return;
		}

		ModelEvent e = (ModelEvent) data;
		// model check
		if (observable instanceof TriggerModel && e.isSuccess()) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					updateAdapter();
				}
			});
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);

		if (context instanceof Listener) {
			listener = (Listener) context;
		}
		// Registering here and removing the observer in onDetach stops the model from notifying a
		// detached fragment.
		ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER)
				.addObserver(this);
	}

	@Override
	public void onDetach() {
		super.onDetach();

		listener = null;
		ModelLocator.getInstance().<TriggerModel>getModel(Model.TRIGGER)
				.deleteObserver(this);
	}
}
