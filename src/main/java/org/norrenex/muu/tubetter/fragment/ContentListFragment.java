/*
 * Shows every content account with its videos or custom contents as a two-level list, and keeps
 * the list current by observing ContentModel. The fragment registers as an observer in onAttach
 * and unregisters in onDetach. Each successful model event rebuilds the rows through
 * updateAdapter, posted on the handler's thread. Tapping a video opens its URL in another app only
 * when a preference allows it. Long-pressing an account header offers sort orders that are written
 * to the content model.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.adapter.ContentListAdapter;
import org.norrenex.muu.tubetter.adapter.ContentListItem;
import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.CustomContent;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.db.VideoDao;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.util.SharedPreferencesUtil;

/**
 * Implements Observer so ContentModel can push change notifications to update.
 */
public class ContentListFragment extends Fragment implements Observer {

    public interface Listener {
        void onContentSelected(Uri uri);
    }

    // ビュー
    private TextView emptyMessage;
    private ListView listView;

    // リスナ
    private Listener listener;

    // リストアダプタ
    private ContentListAdapter adapter;

    // ハンドラ
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_content_list, container, false);
        this.listView = (ListView) view.findViewById(R.id.listView);
        this.emptyMessage = (TextView) view.findViewById(R.id.emptyMessage);
        // The adapter is filled before being attached to the list, so the first layout already
        // shows either rows or the empty message.
        this.adapter = new ContentListAdapter(getContext());
        updateAdapter();
        this.listView.setAdapter(adapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The preference defaults to false, so taps do nothing until the user enables it.
                if (!SharedPreferencesUtil.getInstance().getBoolean(SharedPreferencesUtil.SEND_INTENT_ON_CONTENT_CLICK, false)) {
                    // 設定が無効の場合は何もしない
                    return;
                }

                // アイテムクリック
                ContentListItem item = (ContentListItem)adapter.getItem(position);
                // Header and custom rows are ignored; only video rows carry a VideoInfo with a
                // URL.
                if (item.getTargetType() != ContentListItem.TYPE_VIDEO) {
                    return;
                }

                // URLを開く
                String url = ((VideoInfo) item.getContent()).getUrl();
                Uri uri = Uri.parse(url);
                // ACTION_VIEW with the parsed URI lets the system choose an app to show the video.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });
        this.listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                ContentListItem item = (ContentListItem)adapter.getItem(position);
                // Only level-1 rows, the account headers, open the sort menu; returning false
                // leaves long presses on content rows unhandled.
                if (item.getLevel() != 1) {
                    return false;
                }

                final PopupMenu menu = new PopupMenu(getContext(), view);
                menu.getMenuInflater().inflate(R.menu.menu_content_video_popup, menu.getMenu());

                // メニュー選択時の処理
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The chosen sort column is stored on the shared ContentModel rather than
                        // in this fragment, and this listener does not rebuild the rows itself.
                        ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
                        switch (item.getItemId()) {
                            case R.id.action_sort_viewcount:
                                contentModel.setVideoSortColumn("view_count");
                                break;
                            case R.id.action_sort_day_viewcount:
                                contentModel.setVideoSortColumn("day_view_count");
                                break;
                            case R.id.action_sort_week_viewcount:
                                contentModel.setVideoSortColumn("week_view_count");
                                break;
                            case R.id.action_sort_month_viewcount:
                                contentModel.setVideoSortColumn("month_view_count");
                                break;
                            case R.id.action_sort_published:
                                // Published-date sorting uses the DAO's column constant, while the
                                // view-count orders pass column names as literals.
                                contentModel.setVideoSortColumn(VideoDao.COLUMN_PUBLISHEDAT);
                                break;
                        }
                        return false;
                    }
                });
                menu.show();

                return true;
            }
        });
        return view;
    }

    /**
     * アダプタの情報を更新する
     */
    private void updateAdapter() {
        // update can run as soon as onAttach registers the observer, which is before onCreateView
        // creates the adapter; this guard makes such early events do nothing.
        if (this.adapter == null) {
            return;
        }

        // Clearing first makes each call a full rebuild rather than an append.
        adapter.clear();
        AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
        List<AccountInfo> accounts = accountModel.getAccounts(AccountCategory.CONTENT);
        for (AccountInfo accountInfo : accounts) {
            // Accounts of type NONE are skipped, and any other type without a case below also adds
            // no rows.
            if (accountInfo.getType() == AccountType.NONE) {
                continue;
            }

            switch (accountInfo.getType()) {
                case YOUTUBE:
                    // YouTube headers use the account type's icon and the account name, followed
                    // by one level-2 TYPE_VIDEO row per video.
                    adapter.add(new ContentListItem(ContentListItem.TYPE_IMAGE_LIST,
                            1,
                            AccountTypeMap.ICON_MAP.get(accountInfo.getType()),
                            accountInfo.getAccount()));
                    List<VideoInfo> youtubeVideoList = contentModel.getVideos(accountInfo);
                    for (VideoInfo info : youtubeVideoList) {
                        adapter.add(new ContentListItem(ContentListItem.TYPE_VIDEO, 2,
                                info.getThumbnailUrl(), null, info));
                    }
                    break;
                case CUSTOM_CONTENT:
                    // Custom content headers take their image and name from the account's profile
                    // instead of the type icon, and their rows are TYPE_CUSTOM, which the click
                    // handler ignores.
                    ProfileInfo profileInfo = contentModel.getProfile(accountInfo);
                    adapter.add(new ContentListItem(ContentListItem.TYPE_IMAGE_LIST,
                            1,
                            profileInfo.getProfileImageURL(),
                            profileInfo.getName()));

                    List<CustomContent> customVideoList = contentModel.getCustomContents(accountInfo);
                    for (CustomContent customContent : customVideoList) {
                        adapter.add(new ContentListItem(ContentListItem.TYPE_CUSTOM, 2,
                                customContent.getThumbnailUrl(), null, customContent));
                    }
                    break;
            }
        }

        // When nothing was added, the empty message replaces the list; otherwise the list is shown
        // and the message hidden.
        adapter.notifyDataSetChanged();
        if (adapter.getCount() == 0) {
            emptyMessage.setVisibility(View.VISIBLE);
            listView.setVisibility(View.GONE);
        } else {
            emptyMessage.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void update(Observable o, Object arg) {
        // Only ModelEvent notifications from ContentModel with a success flag trigger a rebuild;
        // other observables and failed events are ignored.
        if (!(arg instanceof ModelEvent)) {
            return;
        }

        ModelEvent modelEvent = (ModelEvent)arg;
        if (o instanceof ContentModel) {
            if (modelEvent.isSuccess()) {
                // Posting to the handler runs the rebuild on the thread that created the fragment,
                // because notifications may arrive on another thread and list views must be
                // changed on the UI thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateAdapter();
                    }
                });
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            this.listener = (Listener)context;
        }

        // Registering here and unregistering in onDetach ties the observer to the attach
        // lifecycle, so the model stops calling update once the fragment is detached.
        ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
        contentModel.addObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;

        ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
        contentModel.deleteObserver(this);
    }
}
