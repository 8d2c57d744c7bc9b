/*
 * Edits a single TriggerInfo in place. Widget listeners write each choice (condition, schedule
 * days, hour, minute, specified number) straight into the trigger, and updateComponent copies the
 * trigger back into the widgets and rebuilds the content and destination lists from it. Editing
 * contents and destinations is passed to the host through Listener, and the host returns the
 * changed trigger through updateTrigger. onCreate reads the trigger and mode from the arguments,
 * onCreateView wires the listeners before filling in values, and the Ok button only reports the
 * trigger after isValid passes. Long-pressing a list row removes that entry from the trigger's
 * lists and redraws.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.List;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.adapter.ContentListAdapter;
import org.norrenex.muu.tubetter.adapter.ContentListItem;
import org.norrenex.muu.tubetter.adapter.ImageListAdapter;
import org.norrenex.muu.tubetter.adapter.ImageListItem;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.constants.TargetTypeMap;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelLocator;

/**
 * Editor fragment for create new trigger or edit that.
 * The value of triggerInfo is set on newInstance, and embedded into this view.
 * User will edit that values on view and push the "Ok" button, then you will
 * be notified by onClickOk function.
 */
public class TriggerEditFragment extends Fragment implements TriggerFragment {
    /**
     * Root view inflated in onCreateView; updateComponent does nothing while it is still null.
     */
    private View view;
    /**
     * The trigger being edited; listeners mutate this object directly, and it is the object handed
     * to every Listener callback.
     */
    private TriggerInfo trigger;
    /**
     * Maps each condition's int value to its displayed label, so the label chosen in the spinner
     * can be turned back into a Condition.
     */
    private SparseArray<String> conditionMap = new SparseArray<>();
    private ContentListAdapter contentListAdapter;
    private ImageListAdapter destinationAdapter;
    private Listener listener;
    /**
     * Section expand flags; all start true, matching the sections shown at inflation, and each
     * caret click flips one.
     */
    private boolean conditionVisible = true;
    private boolean contentVisible = true;
    private boolean destinationVisible = true;
    /**
     * True when creating a new trigger; onCreate falls back to true if the argument is absent, and
     * it hides the delete button.
     */
    private boolean isNew;

    /**
     * Create instance of TriggerEditFragment
     *
     * @param triggerInfo information of existing trigger,
     *                    if you create new one just new instance of it.
     * @param isNew       trigger mode. TRUE if you create new one.
     * @return new instance of TriggerEditFragment
     */
    public static TriggerEditFragment newInstance(TriggerInfo triggerInfo, boolean isNew) {
        // Trigger and mode go into the arguments Bundle rather than fields, so the framework can
        // hand them back when it recreates the fragment.
        TriggerEditFragment fragment = new TriggerEditFragment();
        Bundle args = new Bundle();
        args.putSerializable(ArgumentKey.TRIGGER, triggerInfo);
        args.putBoolean(ArgumentKey.MODE_NEW, isNew);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads the trigger and the mode from the arguments.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, trigger stays null and isNew stays false; updateComponent then leaves
        // the widgets untouched.
        if (getArguments() != null) {
            trigger = (TriggerInfo) getArguments().getSerializable(ArgumentKey.TRIGGER);
            isNew = getArguments().getBoolean(ArgumentKey.MODE_NEW, true);
        }
    }

    /**
     * View constructor.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_trigger_edit, container, false);

        // Must run before updateComponent, because it creates contentListAdapter and
        // destinationAdapter, which updateComponent clears and fills; the listeners are also live
        // before values are pushed into the widgets.
        initializeComponent();
        updateComponent();

        return view;
    }

    /**
     * This is initialize member variables of view. This is invoke initialize member
     * variables and connect event handlers.
     */
    private void initializeComponent() {
        // The caret TextViews hold icon-font glyph strings, so they need this typeface to render
        // as arrows.
        final Typeface fontAwesome = Typeface.createFromAsset(getContext().getAssets(), "fontawesome-webfont.ttf");

        final TextView conditionVisCar = (TextView) view.findViewById(R.id.conditionVisibleCaret);
        final TextView contentVisCar = (TextView) view.findViewById(R.id.contentVisibleCaret);
        final TextView destinationVisCar = (TextView) view.findViewById(R.id.destinationVisibleCaret);

        conditionVisCar.setTypeface(fontAwesome);
        contentVisCar.setTypeface(fontAwesome);
        destinationVisCar.setTypeface(fontAwesome);

        conditionVisCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips the flag, swaps the caret glyph between up and down, and hides the section
                // with GONE so it gives up its layout space.
                conditionVisible = !conditionVisible;
                conditionVisCar.setText(conditionVisible ? R.string.fa_caret_up : R.string.fa_caret_down);
                view.findViewById(R.id.condition_container).setVisibility(conditionVisible ? View.VISIBLE : View.GONE);
            }
        });

        contentVisCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the condition section, for the content container.
                contentVisible = !contentVisible;
                contentVisCar.setText(contentVisible ? R.string.fa_caret_up : R.string.fa_caret_down);
                view.findViewById(R.id.content_container).setVisibility(contentVisible ? View.VISIBLE : View.GONE);
            }
        });

        destinationVisCar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same toggle as the condition section, for the destination container.
                destinationVisible = !destinationVisible;
                destinationVisCar.setText(destinationVisible ? R.string.fa_caret_up : R.string.fa_caret_down);
                view.findViewById(R.id.destination_container).setVisibility(destinationVisible ? View.VISIBLE : View.GONE);
            }
        });

        /////////////////
        // condition
        /////////////////
        conditionMap.clear();
        // Filled with one label per Condition in Condition.values() order, so spinner positions
        // follow that order.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner conditionSpinner = (Spinner) view.findViewById(R.id.conditionSpinner);
        for (Condition conditionItem : Condition.values()) {
            // NONE cannot be chosen; updateComponent also leaves the spinner selection alone when
            // the trigger's condition is NONE.
            if (conditionItem == Condition.NONE) {
                continue;
            }
            // The label comes from a string resource id looked up by the condition's int value.
            String val = getString(ConditionMap.BASIC_CONDITION_SELECT_MAP.get(conditionItem.getValue()));
            adapter.add(val);
            // The very same String instance goes into the adapter and the map;
            // SparseArray.indexOfValue compares with == rather than equals, so the lookup in
            // onItemSelected relies on this.
            conditionMap.put(conditionItem.getValue(), val);
        }
        // design
        conditionSpinner.setAdapter(adapter);
        // event handler
        conditionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reverse lookup: the selected label's index in the map gives its key through
                // keyAt. For example, a label stored under value k yields keyAt(idx) == k and then
                // Condition.getCondition(k).
                int idx = conditionMap.indexOfValue((String) conditionSpinner.getSelectedItem());
                trigger.setCondition(Condition.getCondition(conditionMap.keyAt(idx)));
                // Shows the schedule panel only for SCHEDULE and the specified-number panel for
                // every other condition, mirroring updateComponent.
                if (trigger.getCondition() == Condition.SCHEDULE) {
                    TriggerEditFragment.this.view.findViewById(R.id.scheduledLayout).setVisibility(View.VISIBLE);
                    TriggerEditFragment.this.view.findViewById(R.id.specifiedValueLayout).setVisibility(View.GONE);
                } else {
                    TriggerEditFragment.this.view.findViewById(R.id.scheduledLayout).setVisibility(View.GONE);
                    TriggerEditFragment.this.view.findViewById(R.id.specifiedValueLayout).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /////////////////
        // Scheduled
        /////////////////
        (((CheckBox) view.findViewById(R.id.mondayCheck))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each day checkbox writes its own flag; isValid later requires at least one day
                // set when the condition is SCHEDULE.
                trigger.setScheduleMonday(isChecked);
            }
        });
        (((CheckBox) view.findViewById(R.id.tuesdayCheck))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleTuesday(isChecked);
            }
        });
        (((CheckBox) view.findViewById(R.id.wednesdayCheck))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleWednesday(isChecked);
            }
        });
        (((CheckBox) view.findViewById(R.id.thursdayCheck))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleThursday(isChecked);
            }
        });
        (((CheckBox) view.findViewById(R.id.fridayCheck))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleFriday(isChecked);
            }
        });
        (((CheckBox) view.findViewById(R.id.saturdayCheck))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleSaturday(isChecked);
            }
        });
        (((CheckBox) view.findViewById(R.id.sundayCheck))).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleSunday(isChecked);
            }
        });
        (((Spinner) view.findViewById(R.id.timeSpinner))).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position indexes time_values, so the spinner's entries must line up
                // one-to-one with that array, and each value must parse as an int.
                String[] values = getResources().getStringArray(R.array.time_values);
                trigger.setScheduleTime(Integer.parseInt(values[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        (((Spinner) view.findViewById(R.id.minSpinner))).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] values = getResources().getStringArray(R.array.min_values);
                // Same scheme as the hour spinner: position indexes min_values, which must hold
                // int strings in spinner order.
                trigger.setScheduleMin(Integer.parseInt(values[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /////////////////
        // Specified Number
        /////////////////
        final Spinner specified = (Spinner) view.findViewById(R.id.numberSpinner);
        specified.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Unlike the time spinners, this parses the displayed item text itself, so
                // numberSpinner's entries must be integer strings; updateComponent matches against
                // specified_values.
                trigger.setSpecifiedNumber(Integer.parseInt((String) specified.getSelectedItem()));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        /////////////////
        // Content
        /////////////////

        view.findViewById(R.id.btnContentModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored when the host does not implement Listener.
                if (listener != null) {
                    // The host edits the contents and can hand the result back through
                    // updateTrigger, which redraws.
                    listener.onContentModifyButtonClicked(trigger);
                }
            }
        });
        final ListView contentListView = (ListView) view.findViewById(R.id.contentList);
        // Created empty here; updateComponent clears and refills it from the trigger each time.
        contentListAdapter = new ContentListAdapter(getContext());
        contentListView.setAdapter(contentListAdapter);
        contentListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Popup is anchored to the pressed row, and both row kinds use the same remove
                // menu.
                PopupMenu popup = new PopupMenu(getContext(), view);
                popup.getMenuInflater().inflate(R.menu.menu_content_remove_popup, popup.getMenu());
                ContentListItem item = (ContentListItem) contentListAdapter.getItem(position);
                // Account header rows are TYPE_IMAGE_LIST and carry the account name as content;
                // video rows carry a VideoInfo.
                if (item.getTargetType() == ContentListItem.TYPE_IMAGE_LIST) {
                    // Account
                    final String accountName = (String) item.getContent();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            // Removes the first TargetContent whose account name matches, dropping
                            // all its videos. The break right after remove stops the for-each
                            // iterator from advancing over a modified list, which would throw
                            // ConcurrentModificationException.
                            for (TargetContent content : trigger.getContentList()) {
                                if (content.getAccount().getAccount().equals(accountName)) {
                                    trigger.getContentList().remove(content);
                                    updateComponent();
                                    break;
                                }
                            }
                            return false;
                        }
                    });
                } else {
                    // Video rows hold the VideoInfo, used to find both the owning account and the
                    // video key.
                    final VideoInfo video = (VideoInfo) item.getContent();
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            for (TargetContent content : trigger.getContentList()) {
                                // Matches the owning account by row id, then removes the video's
                                // key from that account's target map.
                                if (content.getAccount().getRowId() == video.getAccountId()) {
                                    content.getTarget().remove(video.getRowId());
                                    // An account left with no videos is removed entirely, so the
                                    // list never shows an empty account group.
                                    if (content.getTarget().size() == 0) {
                                        trigger.getContentList().remove(content);
                                    }
                                    updateComponent();
                                    break;
                                }
                            }
                            return false;
                        }
                    });
                }
                popup.show();
                // Returning true consumes the long press so it is not also treated as a plain item
                // click.
                return true;
            }
        });

        /////////////////
        // Destination
        /////////////////
        view.findViewById(R.id.btnDestinationModify).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The host edits destinations and can return the result through updateTrigger.
                    listener.onPostDestinationModifyButtonClicked(trigger);
                }
            }
        });
        ListView destinationListView = (ListView) view.findViewById(R.id.destinationList);
        // Gets two rows per destination (account, then post message), built in updateComponent.
        destinationAdapter = new ImageListAdapter(getContext());
        destinationListView.setAdapter(destinationAdapter);
        destinationListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                PopupMenu popup = new PopupMenu(getContext(), view);
                popup.getMenuInflater().inflate(R.menu.menu_content_remove_popup, popup.getMenu());
                // Both rows of a destination carry the same PostDestination, so long-pressing
                // either row removes that destination.
                ImageListItem item = (ImageListItem) destinationAdapter.getItem(position);
                final PostDestination destination = (PostDestination) item.getContent();
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        for (PostDestination dest : trigger.getDestinationList()) {
                            // Matches by account name and removes only the first match; break
                            // again keeps the iterator off the modified list.
                            if (dest.getAccount().getAccount().equals(destination.getAccount().getAccount())) {
                                trigger.getDestinationList().remove(dest);
                                updateComponent();
                                break;
                            }
                        }
                        return false;
                    }
                });
                popup.show();
                return true;
            }
        });

        ///////////
        // Bottom button
        ///////////
        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid runs first and shows its own alert on failure; the && order means the
                // trigger is validated even when no listener is attached.
                if (isValid() && listener != null) {
                    listener.onClickOk(trigger);
                }
            }
        });
        // In create mode there is nothing to delete, so the delete button is removed from the
        // layout.
        if (isNew) {
            View btnDelete = view.findViewById(R.id.btnDelete);
            btnDelete.setVisibility(View.GONE);
        }
    }

    /**
     * This method synchronize between member variable and component value.
     *
     * Does following component be updated
     *   conditionSpinner
     *   scheduled value
     *   contentText     <- on content status
     *   contentList
     *   destinationText <- on destination status
     *   destinationList
     */
    private void updateComponent() {
        // Early returns let updateTrigger be called before onCreateView; the later onCreateView
        // then shows whatever trigger is stored.
        if (view == null)
            return;
        if (trigger == null)
            return;

        ////////////////////
        // CONDITION
        ////////////////////
        Spinner cond = (Spinner) view.findViewById(R.id.conditionSpinner);
        // The position used is the condition's index in BASIC_CONDITION_SELECT_MAP, which must
        // equal its spinner position from the Condition.values() loop with NONE skipped.
        if (trigger.getCondition() != Condition.NONE) {
            cond.setSelection(ConditionMap.BASIC_CONDITION_SELECT_MAP.indexOfKey(trigger.getCondition().getValue()));
        }
        // Panels are set here as well, since setSelection to an unchanged position does not fire
        // onItemSelected.
        if (trigger.getCondition() == Condition.SCHEDULE) {
            view.findViewById(R.id.scheduledLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.specifiedValueLayout).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.scheduledLayout).setVisibility(View.GONE);
            view.findViewById(R.id.specifiedValueLayout).setVisibility(View.VISIBLE);
        }

        ///////////////////
        // SCHEDULED VALUE
        ///////////////////
        if (trigger.getCondition() == Condition.SCHEDULE) {
            ((CheckBox) view.findViewById(R.id.mondayCheck)).setChecked(trigger.getScheduleMonday());
            ((CheckBox) view.findViewById(R.id.tuesdayCheck)).setChecked(trigger.getScheduleTuesday());
            ((CheckBox) view.findViewById(R.id.wednesdayCheck)).setChecked(trigger.getScheduleWednesday());
            ((CheckBox) view.findViewById(R.id.thursdayCheck)).setChecked(trigger.getScheduleThursday());
            ((CheckBox) view.findViewById(R.id.fridayCheck)).setChecked(trigger.getScheduleFriday());
            ((CheckBox) view.findViewById(R.id.saturdayCheck)).setChecked(trigger.getScheduleSaturday());
            ((CheckBox) view.findViewById(R.id.sundayCheck)).setChecked(trigger.getScheduleSunday());

            // Selects the index whose integer equals the stored hour; e.g. if the hour equals the
            // value in time_values[3], position 3 is chosen. With no match the spinner keeps its
            // current selection.
            String[] strArray = getResources().getStringArray(R.array.time_values);
            for (int i = 0; i < strArray.length; i++) {
                if (Integer.parseInt(strArray[i]) == trigger.getScheduleTime()) {
                    ((Spinner) view.findViewById(R.id.timeSpinner)).setSelection(i);
                    break;
                }
            }
            // Same search for the minute, over min_values.
            strArray = getResources().getStringArray(R.array.min_values);
            for (int i = 0; i < strArray.length; i++) {
                if (Integer.parseInt(strArray[i]) == trigger.getScheduleMin()) {
                    ((Spinner) view.findViewById(R.id.minSpinner)).setSelection(i);
                    break;
                }
            }
        } else {
            // Same search for the specified number, over specified_values, which must match
            // numberSpinner's entries in order.
            String[] strArray = getResources().getStringArray(R.array.specified_values);
            for (int i = 0; i < strArray.length; i++) {
                if (Integer.parseInt(strArray[i]) == trigger.getSpecifiedNumber()) {
                    ((Spinner) view.findViewById(R.id.numberSpinner)).setSelection(i);
                    break;
                }
            }
        }


        ///////////////////
        // CONTENTS
        ///////////////////
        List<TargetContent> contents = trigger.getContentList();
        // With no contents the summary shows the "none" text instead of counts.
        if (contents.size() == 0) {
            ((TextView) view.findViewById(R.id.contentText)).setText(getString(R.string.target_content_non));
        } else {
            // Sums the videos of all accounts; e.g. two accounts with 3 and 1 videos give a
            // summary of 2 accounts and 4 videos, plus the target type's display name.
            int videoCount = 0;
            for (TargetContent content : contents) {
                videoCount += content.getTarget().size();
            }
            ((TextView) view.findViewById(R.id.contentText)).setText(
                    getString(R.string.target_content_summary,
                            contents.size(),
                            TargetTypeMap.DISPLAY_NAME.get(trigger.getTargetType()),
                            videoCount));
        }
        // The list is rebuilt from scratch, so removals and host edits are both reflected.
        contentListAdapter.clear();
        ContentModel model = ModelLocator.getInstance().getModel(Model.CONTENT);
        for (TargetContent content : trigger.getContentList()) {
            // Each account becomes a level-1 header row with its type icon and account name,
            // followed by its videos at level 2.
            ContentListItem item = new ContentListItem(
                    ContentListItem.TYPE_IMAGE_LIST,
                    1,
                    AccountTypeMap.ICON_MAP.get(content.getAccount().getType()),
                    content,
                    content.getAccount().getAccount());
            contentListAdapter.add(item);
            for (Long videoId : content.getTarget().keySet()) {
                // Video ids are looked up in the content model; a null result means the model does
                // not hold that video.
                VideoInfo info = model.getVideo(videoId);
                 if (info != null) {
                     ContentListItem videoItem = new ContentListItem(
                             ContentListItem.TYPE_VIDEO,
                             2,
                             info.getThumbnailUrl(),
                             content, info);
                     contentListAdapter.add(videoItem);
                 } else {
                     // A missing video still gets a level-2 placeholder row with the unknown
                     // drawable and the text "Unknown", so row counts match the target map.
                     ContentListItem videoItem = new ContentListItem(
                             ContentListItem.TYPE_IMAGE_LIST,
                             2,
                             R.drawable.unknown,
                             content,
                             "Unknown");
                     contentListAdapter.add(videoItem);
                 }
            }
        }
        // Notifies the list before its rows are measured below.
        contentListAdapter.notifyDataSetChanged();
        ListView contentListView = (ListView) view.findViewById(R.id.contentList);
        // Measures every row with an unconstrained spec and sums the heights, then fixes the
        // ListView at that height so it shows all rows at once rather than scrolling itself.
        int totalHeight = 0;
        for (int i = 0; i < contentListAdapter.getCount(); i++) {
            // A null convertView makes the adapter build a fresh row view for measuring.
            View listItem = contentListAdapter.getView(i, null, contentListView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        contentListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));

        ///////////////////
        // DESTINATION
        ///////////////////
        if (trigger.getDestinationList().size() == 0) {
            ((TextView) view.findViewById(R.id.destinationText)).setText(getString(R.string.destination_non));
        } else {
            ((TextView) view.findViewById(R.id.destinationText)).setText(
                    getString(R.string.destination_summary, trigger.getDestinationList().size()));
        }

        // Each destination yields an account row (type icon and name) and a message row with an
        // empty icon value and the post message.
        destinationAdapter.clear();
        for (PostDestination destination : trigger.getDestinationList()) {
            ImageListItem accountItem = new ImageListItem(
                    AccountTypeMap.ICON_MAP.get(destination.getAccount().getType()),
                    destination.getAccount().getAccount(),
                    destination);
            destinationAdapter.add(accountItem);
            ImageListItem messageItem = new ImageListItem("", destination.getPostMessage(), destination);
            destinationAdapter.add(messageItem);
        }
        destinationAdapter.notifyDataSetChanged();
        ListView destinationListView = (ListView) view.findViewById(R.id.destinationList);
        // Same height computation as the content list, so all destination rows are visible.
        totalHeight = 0;
        for (int i = 0; i < destinationAdapter.getCount(); i++) {
            View listItem = destinationAdapter.getView(i, null, contentListView);
            listItem.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            totalHeight += listItem.getMeasuredHeight();
        }
        destinationListView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, totalHeight));
    }

    /**
     * Checks rules in a fixed order and stops at the first failure, showing its message in a
     * dialog; returns true only when every check passes.
     */
    private boolean isValid() {
        if (trigger.getCondition() == Condition.SCHEDULE) {
            // The non-short-circuit | ORs all seven day flags; the check fails only when no day is
            // set.
            if (!(trigger.getScheduleSunday()
                    | trigger.getScheduleMonday()
                    | trigger.getScheduleTuesday()
                    | trigger.getScheduleWednesday()
                    | trigger.getScheduleThursday()
                    | trigger.getScheduleFriday()
                    | trigger.getScheduleSaturday())) {
                showAlertDialog(getString(R.string.trigger_mismatch_dayofweek));
                return false;
            }
        }

        List<TargetContent> contents = trigger.getContentList();
        // At least one content account is required for any condition.
        if (contents.isEmpty()) {
            showAlertDialog(getString(R.string.trigger_mismatch_nocontent));
            return false;
        }

        // A scheduled trigger needs exactly one account holding exactly one video; e.g. one
        // account with two videos passes the first check and fails the second, with the same
        // message.
        if (trigger.getCondition() == Condition.SCHEDULE) {
            if (contents.size() != 1) {
                showAlertDialog(getString(R.string.trigger_mismatch_toomuchcontents));
                return false;
            }
            if (contents.get(0).getTarget().size() != 1) {
                showAlertDialog(getString(R.string.trigger_mismatch_toomuchcontents));
                return false;
            }
        }
        // Each content's account type must be in the set allowed for the trigger's condition; the
        // first mismatch fails the whole check.
        for (TargetContent c : contents) {
            if (ConditionMap.CONDITION_ACCOUNT_TYPE_MAP.get(trigger.getCondition().getValue())
                    .contains(c.getAccount().getType())) {
                continue;
            }
            showAlertDialog(getString(R.string.trigger_mismatch_contentsmismatch));
            return false;
        }

        List<PostDestination> dest = trigger.getDestinationList();
        // At least one destination is required.
        if (dest.isEmpty()) {
            showAlertDialog(getString(R.string.trigger_mismatch_nodestination));
            return false;
        }

        for (PostDestination d : dest) {
            // Each destination needs a non-null, non-empty post message.
            if (d.getPostMessage() == null || "".equals(d.getPostMessage())) {
                showAlertDialog(getString(R.string.trigger_mismatch_nopostmessage));
                return false;
            }
        }

        return true;
    }

    /**
     * Shows an error dialog; the OK button has no listener, so pressing it only dismisses the
     * dialog.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(getString(R.string.error));
        builder.setMessage(message);
        builder.setPositiveButton(getString(android.R.string.ok), null);
        builder.create().show();
    }

    /**
     * Change trigger value and show it.
     * @param trigger the trigger to show
     */
    @Override
    public void updateTrigger(TriggerInfo trigger) {
        // Replaces the edited object and redraws; the listeners read the field at event time, so
        // later edits go to this new trigger.
        this.trigger = trigger;
        updateComponent();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken only if the host context implements Listener; otherwise the modify
        // and Ok buttons do nothing.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared on detach so no callback reaches a host the fragment has left.
        listener = null;
    }

    /**
     * Host callbacks; each receives the trigger currently being edited.
     */
    public interface Listener {
        void onContentModifyButtonClicked(TriggerInfo triggerInfo);
        void onPostDestinationModifyButtonClicked(TriggerInfo triggerInfo);
        void onClickOk(TriggerInfo triggerInfo);
    }

}
