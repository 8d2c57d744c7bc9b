/*
 * Shows the stored accounts of one category, optionally narrowed to one account type, as an
 * icon-and-name list, and reports a tapped account to the hosting context. The newInstance
 * factories put category, type and notification flag into the arguments; onCreate reads them into
 * fields, and onCreateView uses those fields to query AccountModel and fill both the adapter and a
 * position-to-account map. Taps look up that map and go to the Listener, which is taken from the
 * context in onAttach and cleared in onDetach.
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
import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelLocator;

public class AccountListFragment extends Fragment {
  private AccountCategory category;
  /**
   * NONE means no type filter: onCreateView then asks the model for all accounts of the category.
   */
  private AccountType type = AccountType.NONE;

  /**
   * When false, accounts of type NOTIFICATION are left out of the list.
   */
  boolean isNotification = false;
  /**
   * Keys are list positions, values the account shown at that position.
   */
  private SparseArray<AccountInfo> accountMap = new SparseArray<>();
  private Listener listener;

  /**
   * Implemented by the host context; the boolean returned is not used by this fragment.
   */
  public interface Listener {
    public boolean onAccountSelected(AccountInfo info);
  }

  public static AccountListFragment newInstance(AccountCategory category) {
    AccountListFragment fragment = new AccountListFragment();
    Bundle args = new Bundle();
    args.putSerializable(ArgumentKey.ACCOUNT_CATEGORY, category);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * The notification flag is put as a Serializable Boolean; onCreate reads it back with
   * getBoolean.
   */
  public static AccountListFragment newInstance(AccountCategory category, boolean isNotification) {
    AccountListFragment fragment = new AccountListFragment();
    Bundle args = new Bundle();
    args.putSerializable(ArgumentKey.ACCOUNT_CATEGORY, category);
    args.putSerializable(ArgumentKey.IS_NOTIFICATION_ACCOUNT, isNotification);
    fragment.setArguments(args);
    return fragment;
  }

  public static AccountListFragment newInstance(AccountCategory category, AccountType type) {
    AccountListFragment fragment = new AccountListFragment();
    Bundle args = new Bundle();
    args.putSerializable(ArgumentKey.ACCOUNT_CATEGORY, category);
    args.putSerializable(ArgumentKey.ACCOUNT_TYPE, type);
    fragment.setArguments(args);
    return fragment;
  }

  public static AccountListFragment newInstance(AccountCategory category, AccountType type, boolean isNotification) {
    AccountListFragment fragment = new AccountListFragment();
    Bundle args = new Bundle();
    args.putSerializable(ArgumentKey.ACCOUNT_CATEGORY, category);
    args.putSerializable(ArgumentKey.ACCOUNT_TYPE, type);
    args.putSerializable(ArgumentKey.IS_NOTIFICATION_ACCOUNT, isNotification);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Without arguments, category stays null and isNotification stays false. Without a type,
    // type stays NONE.
    if (getArguments() != null) {
      category = (AccountCategory) getArguments().getSerializable(ArgumentKey.ACCOUNT_CATEGORY);
      if (getArguments().containsKey(ArgumentKey.ACCOUNT_TYPE))
        type = (AccountType) getArguments().getSerializable(ArgumentKey.ACCOUNT_TYPE);
      isNotification = getArguments().getBoolean(ArgumentKey.IS_NOTIFICATION_ACCOUNT);
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View rootView = inflater.inflate(R.layout.fragment_account_list, container, false);   // 画面設定

    // メッセージ設定
    TextView textView = (TextView) rootView.findViewById(R.id.textmsg);
    // Any category other than CONTENT, including null, selects the post-destination wording.
    textView.setText(getString(R.string.activity_add_account_message, getString(category == AccountCategory.CONTENT ? R.string.content_provider : R.string.post_destination)));

    // リストアダプター設定
    ListView accountListView = (ListView) rootView.findViewById(R.id.listView);   // リスト
    ImageListAdapter adapter = new ImageListAdapter(this.getContext());   // アダプター

    // データ取得
    int accountCount = 0;
    AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
    for (AccountInfo info : (type == AccountType.NONE ? accountModel.getAccounts(category) : accountModel.getAccounts(category, type))) {
      // Notification accounts are skipped unless isNotification is set; the skip happens before
      // accountCount advances, so map keys stay aligned with adapter rows. For accounts A
      // (notification), B and C with the flag false, B maps to 0 and C to 1.
      if(info.getType() == AccountType.NOTIFICATION)
      {
        if(!this.isNotification)
          continue;
      }
      // アダプター登録
      adapter.add(new ImageListItem(AccountTypeMap.ICON_MAP.get(info.getType()), info.getAccount()));

      // リスト内のアカウント情報とのマッピング
      accountMap.put(accountCount++, info);
    }

    accountListView.setAdapter(adapter);
    // The position handed in is the adapter row, which the map turns back into the AccountInfo;
    // with no listener attached the tap is ignored.
    accountListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
          listener.onAccountSelected(accountMap.get(position));
        }
      }
    });

    return rootView;
  }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Only a host implementing Listener receives selections; onDetach clears the reference so
        // the fragment stops holding the old host.
        if (context instanceof Listener) {
            this.listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        this.listener = null;
    }

}
