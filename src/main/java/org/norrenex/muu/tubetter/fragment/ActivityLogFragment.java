/*
 * Shows the log model's activity entries as one list whose rows use one of three layouts: update,
 * trigger or system. updateAdapter reads every log from the log model and looks up the matching
 * account or video in the account and content models to choose an icon and a display name. It
 * wraps each log in an ActivityLogListItem, refills TriggerHistoryListAdapter, and then shows
 * either the list or an empty message. The fragment observes the log model from onAttach to
 * onDetach, and each successful ModelEvent reposts updateAdapter through the handler. getView
 * picks a layout for each row type and fills it from the item and its log.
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

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ActivityType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ActivityLog;
import org.norrenex.muu.tubetter.data.SystemLog;
import org.norrenex.muu.tubetter.data.TriggerHistory;
import org.norrenex.muu.tubetter.data.UpdateHistory;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.LogModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

public class ActivityLogFragment extends Fragment implements Observer {

    /**
     * Created in onCreateView and null before that, which is how updateAdapter knows there are no
     * views to fill yet.
     */
    private TriggerHistoryListAdapter adapter;
    private TextView emptyMessage;
    private ListView listView;

    public ActivityLogFragment() {}

    /**
     * Bound to the looper of the thread that constructs the fragment. update posts through it so
     * list changes happen on that thread, not on whichever thread notified the model.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_activity_log, container, false);

        this.listView = (ListView) view.findViewById(R.id.listView);
        this.emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);

        // The adapter is filled before it is attached to the list, so the first layout pass
        // already sees every row and the empty-message choice is made before the view is returned.
        adapter = new TriggerHistoryListAdapter(getContext());
        updateAdapter();

        ListView listView = (ListView) view.findViewById(R.id.listView);
        listView.setAdapter(adapter);

        return view;
    }

    /**
     * Rebuilds every row from scratch. It clears the adapter, re-reads all logs in the model's
     * order, adds one item per update or system log and one per video trigger, then notifies the
     * list and toggles the empty message. It runs once from onCreateView and afterwards only
     * through the handler from update.
     */
    private void updateAdapter() {
        // Before onCreateView there is no adapter and there are no views, so an early model event
        // is ignored; onCreateView later rebuilds from the model anyway.
        if(this.adapter == null) {
            return;
        }
        this.adapter.clear();

        LogModel model =
                ModelLocator.getInstance().getModel(Model.LOG);
        AccountModel accountModel =
                ModelLocator.getInstance().getModel(Model.ACCOUNT);
        ContentModel contentModel =
                ModelLocator.getInstance().getModel(Model.CONTENT);
        for(ActivityLog log : model.getActivityLogs()) {
            switch (log.getType()) {
                case UPDATE:
                    UpdateHistory updateHistory = (UpdateHistory) log;
                    // A log whose account lookup returns null still gets a row, shown with the
                    // unknown icon and the name Unknown.
                    AccountInfo account = accountModel.getAccount(updateHistory.getAccountId());
                    if(account == null) {
                        this.adapter.add(new ActivityLogListItem(ActivityType.UPDATE, R.drawable.unknown, "Unknown", updateHistory));
                    } else {
                        this.adapter.add(new ActivityLogListItem(ActivityType.UPDATE, AccountTypeMap.ICON_MAP.get(account.getType()), account.getAccount(), updateHistory));
                    }
                    break;

                case TRIGGER:
                    TriggerHistory triggerHistory = (TriggerHistory) log;

                    // Only the VIDEO target type produces a row. A trigger log with any other
                    // target type is left out, so the row count can be lower than the log count.
                    switch (triggerHistory.getTargetType()){
                        case VIDEO:
                            VideoInfo content = contentModel.getVideo(triggerHistory.getContentId());
                            if(content == null) {
                                this.adapter.add(new ActivityLogListItem(ActivityType.TRIGGER, R.drawable.unknown, "Unknown", triggerHistory));
                            } else {
                                // A found video uses the String constructor, so its thumbnail URL
                                // becomes resourcePath, which getView opens as a local file path.
                                this.adapter.add(new ActivityLogListItem(ActivityType.TRIGGER, content.getThumbnailUrl(), content.getTitle(), triggerHistory));
                            }
                            break;
                    }

                    break;

                case SYSTEM:
                    SystemLog systemLog = (SystemLog) log;
                    // System logs need no lookup and always use the launcher icon with the fixed
                    // name System.
                    this.adapter.add(new ActivityLogListItem(ActivityType.SYSTEM, R.drawable.ic_launcher, "System", systemLog));

                    break;
            }
        }
        // The count is checked after the loop, so the empty message also shows when logs exist but
        // none produced a row, for example when every log is a non-video trigger.
        this.adapter.notifyDataSetChanged();

        if(this.adapter.getCount() == 0) {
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
        // Observation is tied to attachment rather than to the view, so events can arrive before
        // onCreateView; the null check in updateAdapter covers that case.
        LogModel model = ModelLocator.getInstance().getModel(Model.LOG);
        model.addObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Pairs with onAttach so that the model stops calling this fragment once it is detached.
        LogModel model = ModelLocator.getInstance().getModel(Model.LOG);
        model.deleteObserver(this);
    }

    @Override
    public void update(Observable observable, Object data) {
        // Notifications without a ModelEvent payload are ignored.
        if(!(data instanceof ModelEvent)) {
            return;
        }

        ModelEvent event = (ModelEvent) data;
        // Failed events and events from other observables cause no rebuild. The rebuild is posted
        // rather than run inline because the model may notify from another thread and
        // updateAdapter changes views.
        if(observable instanceof LogModel && event.isSuccess()) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    updateAdapter();
                }
            });
        }

    }


    /**
     * Holds one row's data: the log, the ActivityType that chooses the layout, a display name, and
     * an image given either as a drawable resource id or as a file path. Each constructor sets
     * only one image source, leaving resourceId at 0 or resourcePath null, and getView tests those
     * values to decide which image to load.
     */
    private class ActivityLogListItem {
        ActivityType type;
        private int resourceId;
        private String resourcePath;
        private String dispName;
        ActivityLog log;

        public ActivityLogListItem(ActivityType type, String resourcePath, String dispName, ActivityLog log){
            this.type = type;
            this.resourcePath = resourcePath;
            this.dispName = dispName;
            this.log = log;
        }

        public ActivityLogListItem(ActivityType type, int resourceId, String dispName, ActivityLog log){
            this.type = type;
            this.resourceId = resourceId;
            this.dispName = dispName;
            this.log = log;
        }

        public ActivityType getType() {
            return type;
        }

        public void setType(ActivityType type) {
            this.type = type;
        }

        public String getResourcePath() {
            return resourcePath;
        }

        public void setResourcePath(String resourcePath) {
            this.resourcePath = resourcePath;
        }

        public String getDispName() {
            return dispName;
        }

        public void setDispName(String dispName) {
            this.dispName = dispName;
        }

        public ActivityLog getLog() {
            return log;
        }

        public void setLog(ActivityLog log) {
            this.log = log;
        }

        public int getResourceId() {
            return resourceId;
        }

        public void setResourceId(int resourceId) {
            this.resourceId = resourceId;
        }
    }

    /**
     * A list adapter over ActivityLogListItem whose item ids are the row positions. clear and add
     * change the list without notifying, so callers must call notifyDataSetChanged afterwards, as
     * updateAdapter does.
     */
    private class TriggerHistoryListAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater layoutInflater = null;
        List<ActivityLogListItem> items = new ArrayList<ActivityLogListItem>();

        public TriggerHistoryListAdapter(Context context) {
            this.context = context;
            this.layoutInflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void clear() {
            this.items.clear();
        }

        public void add(ActivityLogListItem item) {
            this.items.add(item);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int position) {
            return this.items.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // ビューを作る
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ActivityLogListItem item = items.get(position);

            // Each inflated row is tagged with its ActivityType so that a recycled view can be
            // checked against the type of the row it is reused for.
            if(convertView == null) {
                switch (item.getType()) {
                    case UPDATE:
                        convertView = layoutInflater.inflate(
                                R.layout.update_log_list_item, parent, false);

                        break;
                    case TRIGGER:
                        convertView = layoutInflater.inflate(
                                R.layout.trigger_history_list_item, parent, false);
                        break;
                    case SYSTEM:
                        convertView = layoutInflater.inflate(
                                R.layout.system_log_list_item, parent, false);
                        break;
                }
                convertView.setTag(item.getType());

            } else {
                // A recycled view of a different type has the wrong child views, so its image is
                // cleared and a new view of the right layout is inflated in its place. A view of
                // the same type is reused as it is.
                if (convertView.getTag() != item.getType()) {
                    ImageView imageView =
                            (ImageView) convertView.findViewById(R.id.imageView);
                    imageView.setImageDrawable(null);
                    imageView.setImageBitmap(null);

                    switch (item.getType()) {
                        case UPDATE:
                            convertView = layoutInflater.inflate(
                                    R.layout.update_log_list_item, parent, false);

                            break;
                        case TRIGGER:
                            convertView = layoutInflater.inflate(
                                    R.layout.trigger_history_list_item, parent, false);
                            break;
                        case SYSTEM:
                            convertView = layoutInflater.inflate(
                                    R.layout.system_log_list_item, parent, false);
                            break;
                    }

                    convertView.setTag(item.getType());
                }

            }

            switch(item.getType()){
                case UPDATE:
                    UpdateHistory updateLog = (UpdateHistory)item.getLog();

                    // Short date with medium time in the default locale; a new formatter is made
                    // for each row.
                    DateFormat dFormat =
                            DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT,DateFormat.MEDIUM);

                    TextView updateTimeDisp = (TextView) convertView.findViewById(R.id.updateTime);
                    updateTimeDisp.setText(dFormat.format(updateLog.getCreateTime()));

                    // Update rows draw an image only from a nonzero resourceId, decoded from the
                    // app resources after the old image is cleared.
                    if(item.getResourceId() != 0) {
                        ImageView imageView =
                                (ImageView) convertView.findViewById(R.id.imageView);
                        imageView.setImageDrawable(null);
                        imageView.setImageBitmap(null);
                        imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                item.getResourceId()));
                    }

                    TextView accountName = (TextView) convertView.findViewById(R.id.text1);
                    accountName.setText(item.getDispName());

                    TextView message =
                            (TextView) convertView.findViewById(R.id.message);
                    message.setText(updateLog.getMessage());

                    // The debug preference is read for each row, and when it is false the
                    // contentId view is left untouched. For update rows it shows the account id.
                    boolean isDebug = SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false);
                    if(isDebug) {
                        TextView contentId =
                                (TextView) convertView.findViewById(R.id.contentId);
                        contentId.setText(String.valueOf(updateLog.getAccountId()));
                    }
                    break;

                case TRIGGER:
                    TriggerHistory triggerLog = (TriggerHistory)item.getLog();

                    String result = "";
                    if(triggerLog.isExecute()){
                        result = getString(R.string.trigger_result_execute);
                    } else {

                        result = getString(R.string.trigger_result_not_execute);
                    }
                    TextView flag = (TextView) convertView.findViewById(R.id.result);
                    flag.setText(result);

                    DateFormat checkTimeFormat =
                            DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT,DateFormat.MEDIUM);
                    TextView checkTime = (TextView) convertView.findViewById(R.id.checkTime);
                    checkTime.setText(checkTimeFormat.format(triggerLog.getCreateTime()));

                    // A nonempty path takes priority over a resource id. The file is decoded from
                    // local storage and the stream is closed in finally. A missing file is logged
                    // through Logger and leaves the image cleared.
                    if(item.getResourcePath() != null && !"".equals(item.getResourcePath())) {
                        ImageView imageView =
                                (ImageView) convertView.findViewById(R.id.imageView);
                        imageView.setImageDrawable(null);
                        imageView.setImageBitmap(null);

                        InputStream is = null;
                        try {
                            is =
                                    new FileInputStream(item.getResourcePath());
                            imageView.setImageBitmap(BitmapFactory.decodeStream(is));

                        } catch (Exception e) {
                            Logger.put(e, false);
                        } finally {
                            if(is != null) {
                                try {
                                    is.close();
                                }catch(Exception ignore){}
                            }
                        }
                    } else if(item.getResourceId() != 0) {
                        ImageView imageView =
                                (ImageView) convertView.findViewById(R.id.imageView);
                        imageView.setImageDrawable(null);
                        imageView.setImageBitmap(null);
                        imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                item.getResourceId()));

                    } else {
                        // A recycled row must not keep the previous row's thumbnail.
                        ((ImageView) convertView.findViewById(R.id.imageView)).setImageDrawable(null);
                    }
                    TextView tName = (TextView) convertView.findViewById(R.id.text1);
                    tName.setText(item.getDispName());

                    // A specified value of 0 marks a time-based trigger. The actual value is read
                    // as epoch milliseconds and shown as 24-hour HH:mm in the specified-value
                    // field, while the actual-value label is hidden and its text is emptied. For
                    // example, a local time of 7:05 pm displays as 19:05.
                    if(triggerLog.getSpecifiedValue() == 0) {
                        convertView.findViewById(R.id.actvalText).setVisibility(View.INVISIBLE);
                        TextView aValue = (TextView) convertView.findViewById(R.id.actualValue);
                        TextView sValue = (TextView) convertView.findViewById(R.id.specifiedValue);
                        Calendar c = new GregorianCalendar();
                        c.setTimeInMillis(triggerLog.getActualValue());

                        String disp = String.format("%02d", c.get(Calendar.HOUR_OF_DAY))
                                + ":" + String.format("%02d", c.get(Calendar.MINUTE));

                        aValue.setText("");
                        sValue.setText(disp);
                    } else {
                        // Otherwise both values are shown as numbers with grouping separators and
                        // a minimum width of 3. In an English locale, 1234567 becomes 1,234,567
                        // and 5 becomes two spaces followed by 5.
                        convertView.findViewById(R.id.actvalText).setVisibility(View.VISIBLE);
                        TextView aValue =
                                (TextView) convertView.findViewById(R.id.actualValue);
                        aValue.setText(String.format("%1$,3d", triggerLog.getActualValue()));

                        TextView sValue =
                                (TextView) convertView.findViewById(R.id.specifiedValue);
                        sValue.setText(String.format("%1$,3d", triggerLog.getSpecifiedValue()));
                    }

                    // For trigger rows the debug field shows the content id instead of an account
                    // id.
                    isDebug = SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.DEBUG_ENABLE, false);
                    if(isDebug) {
                        TextView contentId =
                                (TextView) convertView.findViewById(R.id.contentId);
                        contentId.setText(String.valueOf(triggerLog.getContentId()));
                    }
                    break;

                case SYSTEM:
                    SystemLog systemLog = (SystemLog)item.getLog();

                    DateFormat systemTimeFormat =
                            DateFormat.getDateTimeInstance(
                                    DateFormat.SHORT,DateFormat.MEDIUM);

                    TextView systemTimeDisp = (TextView) convertView.findViewById(R.id.updateTime);
                    systemTimeDisp.setText(systemTimeFormat.format(systemLog.getCreateTime()));


                    // System rows use the same view ids as update rows for the time, icon, name
                    // and message.
                    if(item.getResourceId() != 0) {
                        ImageView imageView =
                                (ImageView) convertView.findViewById(R.id.imageView);
                        imageView.setImageDrawable(null);
                        imageView.setImageBitmap(null);
                        imageView.setImageBitmap(BitmapFactory.decodeResource(context.getResources(),
                                item.getResourceId()));
                    }

                    TextView disp = (TextView) convertView.findViewById(R.id.text1);
                    disp.setText(item.getDispName());

                    TextView systemMessage =
                            (TextView) convertView.findViewById(R.id.message);
                    systemMessage.setText(systemLog.getMessage());

                    break;

            }
            // Returns either the recycled view or the newly inflated one; the type tag set above
            // keeps later recycling checks correct.
            return convertView;
        }

    }

}
