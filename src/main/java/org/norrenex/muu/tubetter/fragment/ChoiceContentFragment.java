/*
 * Lets the user pick which videos a trigger watches, then hands the updated TriggerInfo back to
 * the host through Listener.onContentSelected. The trigger arrives as a serialized argument.
 * onCreateView builds the screen in initializeComponent and then fills it in updateComponent.
 * Schedule triggers use single selection, where tapping one video finishes at once, while other
 * conditions use a checkbox list confirmed with the OK button. Both selection paths overwrite the
 * trigger's content list before notifying. The list shows each YouTube account as a header row
 * followed by its videos, and videos the trigger already targets start checked.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.PopupMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.adapter.CheckedContentListAdapter;
import org.norrenex.muu.tubetter.adapter.CheckedContentListItem;
import org.norrenex.muu.tubetter.adapter.ContentListAdapter;
import org.norrenex.muu.tubetter.adapter.ContentListItem;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.Condition;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.TargetContent;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelLocator;

/**
 * The host activity must implement Listener to receive the result; the fragment edits its own
 * trigger field and passes that object to the callback.
 */
public class ChoiceContentFragment extends Fragment {
    // イベントリスナ
    public interface Listener {
        // コンテンツ選択完了
        void onContentSelected(TriggerInfo trigger);
    }

    /**
     * Bundle key under which newInstance stores the trigger and onCreate reads it back.
     */
    private static final String TRIGGER = "TRIGGER";

    // トリガ情報
    private TriggerInfo trigger;

    // リストアダプタ
    private ContentListAdapter adapter;

    // ビュー
    private View view;

    // リスナ情報
    private Listener listener;

    /**
     * インスタンス作成処理
     * @param trigger トリガ情報
     * @return インスタンス
     */
    public static ChoiceContentFragment newInstance(TriggerInfo trigger) {
        // Passing the trigger through arguments rather than a field lets it survive the framework
        // recreating the fragment, because onCreate restores it from the Bundle.
        ChoiceContentFragment fragment = new ChoiceContentFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRIGGER, trigger);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * コンストラクタ
     */
    public ChoiceContentFragment() {
    }

    /**
     * 生成処理
     * @param savedInstanceState 保存インスタンス情報
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments trigger stays null, and initializeComponent reads its condition, so
        // the fragment is expected to be created through newInstance.
        if (getArguments() != null) {
            trigger = (TriggerInfo)getArguments().getSerializable(TRIGGER);
        }
    }

    /**
     * 画面作成処理
     * @param inflater 画面クラス
     * @param container 画面コンテナ
     * @param savedInstanceState 保存インスタンス情報
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The view is kept in a field because initializeComponent and updateComponent both look up
        // child views through it; initialization must run first since it creates the adapter that
        // updateComponent clears and fills.
        this.view = inflater.inflate(R.layout.fragment_choice_content, container, false);
        initializeComponent();
        updateComponent();
        return this.view;
    }

    /**
     * コンポーネントを初期化する
     */
    private void initializeComponent() {
        // The condition decides both the adapter type and the interaction: SCHEDULE gets a plain
        // ContentListAdapter with tap-to-select and no OK button, and every other condition gets a
        // CheckedContentListAdapter with a visible OK button.
        if (trigger.getCondition() == Condition.SCHEDULE) {
            // スケジュールの場合は単一選択
            TextView selectMsg = (TextView) this.view.findViewById(R.id.selectMsg);
            selectMsg.setText(getString(R.string.trigger_content_select_single));
            this.view.findViewById(R.id.btnOk).setVisibility(View.GONE);
            adapter = new ContentListAdapter(getContext());

            ListView listView = (ListView) this.view.findViewById(R.id.contentList);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // 選択処理
                    ContentListItem item = (ContentListItem)adapter.getItem(position);
                    // Taps on account header rows are ignored; only video rows complete the
                    // selection.
                    if (item.getTargetType() != ContentListItem.TYPE_VIDEO) {
                        return;
                    }

                    // トリガ情報をクリア
                    trigger.getContentList().clear();

                    // ターゲットコンテンツ作成
                    TargetContent target = new TargetContent();
                    VideoInfo video = (VideoInfo)item.getContent();
                    // The target map is keyed by the video's row id with its title as value, so
                    // after the earlier clear the trigger holds exactly one TargetContent with one
                    // video, replacing any earlier selection.
                    target.getTarget().put(video.getRowId(), video.getTitle());

                    // アカウントの設定
                    AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
                    // The owning account is looked up by the video's account id so the target
                    // records which account the video belongs to.
                    target.setAccount(accountModel.getAccount(video.getAccountId()));
                    trigger.getContentList().add(target);

                    // The listener is only set when the host implements Listener; otherwise the
                    // selection is written to the trigger but no one is told.
                    if (listener != null) {
                        listener.onContentSelected(trigger);
                    }
                }
            });
        } else {
            // それ以外はチェックボックスによる複数選択
            TextView selectMsg = (TextView) this.view.findViewById(R.id.selectMsg);
            selectMsg.setText(getString(R.string.trigger_content_select_multi));
            // The OK button is the only way to finish in multi-select mode; checking rows changes
            // nothing in the trigger until choiceContent runs.
            this.view.findViewById(R.id.btnOk).setVisibility(View.VISIBLE);
            this.view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 決定ボタン
                    choiceContent();
                }
            });

            adapter = new CheckedContentListAdapter(getContext());

            ListView listView = (ListView) this.view.findViewById(R.id.contentList);
            listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    ContentListItem item = (ContentListItem)adapter.getItem(position);
                    // The bulk-check menu is offered only on account header rows; returning false
                    // for other rows reports the long press as unhandled.
                    if (item.getTargetType() != ContentListItem.TYPE_IMAGE_LIST) {
                        return false;
                    }

                    PopupMenu popupMenu = new PopupMenu(getContext(), view);
                    MenuInflater inflater = popupMenu.getMenuInflater();
                    inflater.inflate(R.menu.menu_content_channel_popup, popupMenu.getMenu());
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            switch (item.getItemId()) {
                                // Each action passes the long-pressed header's position to the
                                // checked adapter, which applies the bulk check or uncheck from
                                // there.
                                case R.id.action_check_all:
                                    ((CheckedContentListAdapter)adapter).checkAllContent(position);
                                    break;
                                case R.id.action_uncheck_all:
                                    ((CheckedContentListAdapter)adapter).uncheckAllContent(position);
                                    break;
                                case R.id.action_check_all_public:
                                    ((CheckedContentListAdapter)adapter).checkAllPublicContent(position);
                                    break;
                            }

                            // Returning false reports the menu click as not consumed; the adapter
                            // call has already been made either way.
                            return false;
                        }
                    });
                    popupMenu.show();
                    // Returning true consumes the long press so it is not also handled as a
                    // regular item click.
                    return true;
                }
            });
        }

        // Both branches share this final step, so the list is bound to whichever adapter was
        // created above.
        ListView listView = (ListView) this.view.findViewById(R.id.contentList);
        listView.setAdapter(adapter);
    }

    /**
     * コンポーネントの更新処理
     */
    private void updateComponent() {
        // Guards against being called before onCreateView has inflated the view, when the adapter
        // does not exist yet either.
        if (this.view == null) {
            return;
        }

        // Clearing first makes the method a full rebuild, so calling it again does not duplicate
        // rows.
        adapter.clear();
        // The condition's value selects which account types can supply content; only YOUTUBE
        // produces rows here, and other types fall through to default and add nothing.
        List<AccountType> accountTypes = ConditionMap.CONDITION_ACCOUNT_TYPE_MAP.get(trigger.getCondition().getValue());
        for (AccountType type : accountTypes) {
            switch (type) {
                case YOUTUBE:
                    updateYouTubeList();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * YouTubeアカウント情報を更新する
     */
    private void updateYouTubeList() {
        AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        ContentModel contentModel = ModelLocator.getInstance().getModel(Model.CONTENT);
        // Each YouTube account contributes one header row followed by its videos, in the order the
        // models return them.
        List<AccountInfo> youTubeAccounts = accountModel.getAccounts(AccountType.YOUTUBE);
        for (AccountInfo accountInfo : youTubeAccounts) {
            List<VideoInfo> videos = contentModel.getVideos(accountInfo);

            // A fresh TargetContent acts as an empty default, so an account with no earlier
            // selection starts with every video unchecked.
            TargetContent target = new TargetContent();
            for (TargetContent content : trigger.getContentList()) {
                // Accounts are matched by row id against the trigger's existing targets, and the
                // first match supplies the videos that should start checked.
                if (content.getAccount().getRowId() == accountInfo.getRowId()) {
                    target = content;
                    break;
                }
            }

            // Header rows are TYPE_IMAGE_LIST at level 1 with the account type's icon and account
            // name; the video rows after them are TYPE_VIDEO at level 2 with the thumbnail.
            ContentListItem accountItem = new ContentListItem(ContentListItem.TYPE_IMAGE_LIST, 1,
                    AccountTypeMap.ICON_MAP.get(accountInfo.getType()),
                    accountInfo.getAccount());
            adapter.add(accountItem);
            for (VideoInfo videoInfo : videos) {
                ContentListItem videoItem;
                // Non-schedule conditions need checkbox items whose initial state is whether the
                // video's row id is already in the matched target, and the item id is set to that
                // row id. For example, if the trigger already targets videos 5 and 9 of this
                // account, only those two rows start checked.
                if (trigger.getCondition() != Condition.SCHEDULE) {
                    videoItem = new CheckedContentListItem(ContentListItem.TYPE_VIDEO, 2, videoInfo.getThumbnailUrl(), videoInfo,
                            target.getTarget().containsKey(videoInfo.getRowId()));
                    ((CheckedContentListItem) videoItem).setId(videoInfo.getRowId());
                } else {
                    // Schedule mode uses plain items because its adapter has no checkboxes.
                    videoItem = new ContentListItem(ContentListItem.TYPE_VIDEO, 2, videoInfo.getThumbnailUrl(), null, videoInfo);
                }

                adapter.add(videoItem);
            }
        }
    }

    /**
     * コンテンツ選択処理
     */
    private void choiceContent() {
        // The cast holds because choiceContent is only wired to the OK button, which is set up
        // only in the CheckedContentListAdapter branch.
        List<CheckedContentListItem> items = ((CheckedContentListAdapter)adapter).getCheckedItem();

        // トリガ情報をクリア
        trigger.getContentList().clear();
        // Groups checked videos by owning account so each account yields one TargetContent. For
        // example, three checked videos where two belong to account A and one to B produce two
        // targets: A with two entries and B with one. Grouping relies on the AccountInfo keys from
        // the account model comparing equal.
        Map<AccountInfo, TargetContent> targetMap = new HashMap<>();
        for (CheckedContentListItem item : items) {
            // Checked header rows are skipped; only video rows become targets.
            if (item.getTargetType() != ContentListItem.TYPE_VIDEO) {
                continue;
            }

            // 選択されたアイテム
            VideoInfo video = (VideoInfo)item.getContent();
            AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
            AccountInfo accountInfo = accountModel.getAccount(video.getAccountId());

            TargetContent targetInfo;
            if (targetMap.containsKey(accountInfo)) {
                targetInfo = targetMap.get(accountInfo);
            } else {
                targetInfo = new TargetContent();
                targetInfo.setAccount(accountInfo);
                targetMap.put(accountInfo, targetInfo);
            }

            targetInfo.getTarget().put(video.getRowId(), video.getTitle());
        }

        // Targets are added in HashMap iteration order, which need not follow the order of the
        // accounts in the list.
        for (TargetContent targetContent : targetMap.values()) {
            trigger.getContentList().add(targetContent);
        }

        // As in single-select mode, the trigger is already rewritten even when no listener is
        // attached.
        if (listener != null) {
            listener.onContentSelected(this.trigger);
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is taken from the host context only if it implements Listener; otherwise
        // results are never reported.
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference on detach keeps the fragment from calling back into a host it is
        // no longer attached to.
        listener = null;
    }
}
