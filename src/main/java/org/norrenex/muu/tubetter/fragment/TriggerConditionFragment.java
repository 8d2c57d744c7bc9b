/*
 * Edits the condition part of a trigger. A spinner chooses the condition: SCHEDULE shows weekday
 * checkboxes with hour and minute spinners, and any other condition shows a number spinner. The
 * trigger comes from the fragment arguments or from updateTrigger, and every control writes its
 * change straight into that same object. onCreateView attaches all control listeners first and
 * then restores the controls from the trigger. After each change, checkInputCompleted clears the
 * delete-if-match flag and passes the trigger to the host, and isValid tells whether a trigger's
 * condition settings are complete.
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Spinner;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.data.TriggerInfo;

public class TriggerConditionFragment extends Fragment implements TriggerFragment {

    /**
     * Implemented by the host to receive the edited trigger after each change; onAttach picks it
     * up only when the context implements it.
     */
    public interface Listener {
        void onConditionSelected(TriggerInfo triggerInfo);
    }

    private Listener listener;
    /**
     * Shared, mutable trigger; the control handlers write into this object itself.
     */
    private TriggerInfo trigger;

    /**
     * Maps each condition value to the spinner label built for it, so a selected label can be
     * turned back into a condition.
     */
    private SparseArray<String> conditionMap = new SparseArray<>();

    public TriggerConditionFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the trigger under ArgumentKey.TRIGGER in the arguments; onCreate reads it back from
     * there.
     */
    public static TriggerConditionFragment newInstance(TriggerInfo trigger) {
        TriggerConditionFragment fragment = new TriggerConditionFragment();
        Bundle args = new Bundle();
        args.putSerializable(ArgumentKey.TRIGGER, trigger);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            trigger = (TriggerInfo)getArguments().getSerializable(ArgumentKey.TRIGGER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_trigger_condition, container, false);

        // Listeners are attached before setCurrentValue, so control changes made while restoring
        // values can pass through the same handlers into the trigger.
        initListener(view);
        initSpecifiedNumber(view);

        setCurrentValue(view);

        return view;
    }

    private void initListener(final View view) {
        // Cleared because each onCreateView call refills it together with a new adapter.
        conditionMap.clear();

        final ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        final Spinner condition = (Spinner) view.findViewById(R.id.conditionSpinner);

        // Every condition except NONE becomes an entry, in enum order, so NONE can never be picked
        // in the spinner.
        for(Condition item : Condition.values()) {
            if (item == Condition.NONE) continue;
            // The same String object goes into both the adapter and the map, which the lookup in
            // onItemSelected depends on.
            String label = getString(ConditionMap.BASIC_CONDITION_SELECT_MAP.get(item.getValue()));
            adapter.add(label);
            conditionMap.put(item.getValue(), label);
        }
        condition.setAdapter(adapter);
        condition.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                // SparseArray.indexOfValue compares with ==, so the match relies on the spinner
                // returning the very label object stored above. keyAt then gives back the
                // condition value. Example: a label stored under key 3 sets the trigger's
                // condition to Condition.getCondition(3).
                int index = conditionMap.indexOfValue((String)condition.getSelectedItem());
                trigger.setCondition(Condition.getCondition(conditionMap.keyAt(index)));

                // SCHEDULE shows the weekday and time controls and hides the number spinner, and
                // any other condition does the reverse. INVISIBLE keeps the space of both layouts
                // reserved.
                if(trigger.getCondition() == Condition.SCHEDULE) {
                    view.findViewById(R.id.scheduledLayout).setVisibility(View.VISIBLE);
                    view.findViewById(R.id.specifiedValueLayout).setVisibility(View.INVISIBLE);
                } else {
                    view.findViewById(R.id.scheduledLayout).setVisibility(View.INVISIBLE);
                    view.findViewById(R.id.specifiedValueLayout).setVisibility(View.VISIBLE);
                }

                checkInputCompleted(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Each weekday checkbox writes its own flag in the trigger and then reports the change to
        // the host.
        CheckBox checkBox;
        checkBox = (CheckBox) view.findViewById(R.id.mondayCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleMonday(isChecked);
                checkInputCompleted(view);
            }
        });

        checkBox = (CheckBox) view.findViewById(R.id.tuesdayCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleTuesday(isChecked);
                checkInputCompleted(view);
            }
        });
        checkBox = (CheckBox) view.findViewById(R.id.wednesdayCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleWednesday(isChecked);
                checkInputCompleted(view);
            }
        });
        checkBox = (CheckBox) view.findViewById(R.id.thursdayCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleThursday(isChecked);
                checkInputCompleted(view);
            }
        });
        checkBox = (CheckBox) view.findViewById(R.id.fridayCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleFriday(isChecked);
                checkInputCompleted(view);
            }
        });
        checkBox = (CheckBox) view.findViewById(R.id.saturdayCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleSaturday(isChecked);
                checkInputCompleted(view);
            }
        });
        checkBox = (CheckBox) view.findViewById(R.id.sundayCheck);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                trigger.setScheduleSunday(isChecked);
                checkInputCompleted(view);
            }
        });

        // The hour and minute spinners turn a position into the string at that index of the
        // matching array resource and store it parsed as an int. Those arrays must therefore line
        // up with the spinner entries and hold only integer strings.
        Spinner timeSpinner = (Spinner)view.findViewById(R.id.timeSpinner);
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] times = getResources().getStringArray(R.array.time_values);
                trigger.setScheduleTime(Integer.parseInt(times[position]));

                checkInputCompleted(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Spinner minSpinner = (Spinner)view.findViewById(R.id.minSpinner);
        minSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String[] times = getResources().getStringArray(R.array.min_values);
                trigger.setScheduleMin(Integer.parseInt(times[position]));

                checkInputCompleted(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

    }

    private void initSpecifiedNumber(final View view) {
        // The selected item's own text is parsed as an int, so the number spinner's entries must
        // be integer strings.
        final Spinner specified = (Spinner) view.findViewById(R.id.numberSpinner);
        specified.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View itemView, int position, long id) {
                trigger.setSpecifiedNumber(Integer.parseInt((String)specified.getSelectedItem()));
                checkInputCompleted(view);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Restores the controls from the trigger; for NONE the condition spinner keeps its default
     * position.
     */
    private void setCurrentValue(View view) {
        Spinner spinner = (Spinner) view.findViewById(R.id.conditionSpinner);
        if (trigger.getCondition() != Condition.NONE) {
            // The spinner position is the index of the condition's key in
            // BASIC_CONDITION_SELECT_MAP, so that map's key order has to match the order in which
            // initListener added the entries.
            spinner.setSelection(ConditionMap.BASIC_CONDITION_SELECT_MAP.indexOfKey(trigger.getCondition().getValue()));
        }
        spinner.setEnabled(true);

        if(trigger.getCondition() == Condition.SCHEDULE) {
            view.findViewById(R.id.scheduledLayout).setVisibility(View.VISIBLE);
            view.findViewById(R.id.specifiedValueLayout).setVisibility(View.INVISIBLE);
        } else {
            view.findViewById(R.id.scheduledLayout).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.specifiedValueLayout).setVisibility(View.VISIBLE);
        }

        // Only the controls of the active condition are restored: the weekday flags, hour and
        // minute for SCHEDULE, and the specified number otherwise.
        if (trigger.getCondition() == Condition.SCHEDULE) {
            ((CheckBox) view.findViewById(R.id.mondayCheck)).setChecked(trigger.getScheduleMonday());
            ((CheckBox) view.findViewById(R.id.tuesdayCheck)).setChecked(trigger.getScheduleTuesday());
            ((CheckBox) view.findViewById(R.id.wednesdayCheck)).setChecked(trigger.getScheduleWednesday());
            ((CheckBox) view.findViewById(R.id.thursdayCheck)).setChecked(trigger.getScheduleThursday());
            ((CheckBox) view.findViewById(R.id.fridayCheck)).setChecked(trigger.getScheduleFriday());
            ((CheckBox) view.findViewById(R.id.saturdayCheck)).setChecked(trigger.getScheduleSaturday());
            ((CheckBox) view.findViewById(R.id.sundayCheck)).setChecked(trigger.getScheduleSunday());

            String[] time = getResources().getStringArray(R.array.time_values);
            // Selects the first array entry equal to the stored hour. If none matches, the spinner
            // keeps its current selection.
            for (int i = 0; i < time.length; i++) {
                if (Integer.parseInt(time[i]) == trigger.getScheduleTime()) {
                    ((Spinner) view.findViewById(R.id.timeSpinner)).setSelection(i);
                    break;
                }
            }

            String[] min = getResources().getStringArray(R.array.min_values);
            // Same lookup for the stored minute against min_values.
            for (int i = 0; i < min.length; i++) {
                if (Integer.parseInt(min[i]) == trigger.getScheduleMin()) {
                    ((Spinner) view.findViewById(R.id.minSpinner)).setSelection(i);
                    break;
                }
            }

        } else {
            // Restored by position in specified_values, while initSpecifiedNumber reads the
            // selected item's text, so the spinner's entries and this array need to agree.
            String[] values = getResources().getStringArray(R.array.specified_values);
            for (int i = 0; i < values.length; i++) {
                if (Integer.parseInt(values[i]) == trigger.getSpecifiedNumber()) {
                    ((Spinner) view.findViewById(R.id.numberSpinner)).setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Runs after every control change. It always resets deleteIfMatch to false and hands the
     * trigger to the host when one is attached.
     */
    private void checkInputCompleted(View view) {
        trigger.setDeleteIfMatch(false);

        if (listener != null) {
            listener.onConditionSelected(trigger);
        }
    }

    /**
     * Checks the trigger passed in, not the field. It rejects NONE and a specified number of 0 for
     * any condition, and SCHEDULE also needs at least one weekday. Example: SCHEDULE with only
     * Friday checked and number 5 passes, and the same with no day checked fails.
     */
    public boolean isValid(TriggerInfo trigger) {
        if (trigger.getCondition() == Condition.NONE) {
            return false;
        }

        if(trigger.getSpecifiedNumber() == 0) {
            return false;
        }

        if (trigger.getCondition() == Condition.SCHEDULE) {
            // ORs the seven weekday flags together, so any single true day makes it valid.
            boolean valid = false;
            valid |= trigger.getScheduleSunday();
            valid |= trigger.getScheduleMonday();
            valid |= trigger.getScheduleTuesday();
            valid |= trigger.getScheduleWednesday();
            valid |= trigger.getScheduleThursday();
            valid |= trigger.getScheduleFriday();
            valid |= trigger.getScheduleSaturday();

            if (!valid) {
                return false;
            }
        }


        return true;
    }

    @Override
    public void updateTrigger(TriggerInfo trigger) {
        // Replaces only the reference. The controls are not refreshed here, but later control
        // changes write into the new object.
        this.trigger = trigger;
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
        // Dropping the listener keeps checkInputCompleted from reaching a detached host.
        listener = null;
    }

}
