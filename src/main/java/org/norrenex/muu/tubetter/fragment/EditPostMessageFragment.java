/*
 * Edits the message text posted to one destination of a trigger and returns the result through
 * Listener callbacks for OK, delete and cancel. The trigger and destination arrive as serialized
 * arguments, and the trigger's condition only chooses the default message. The screen shows a help
 * list of message variables and an optional footer. It also shows a live character count that
 * turns red past the destination's limit, and a notice that appears only for Twitter.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Locale;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ConditionMap;
import org.norrenex.muu.tubetter.constants.PostMessageVariable;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.util.AdditionalFunctionManager;

public class EditPostMessageFragment extends Fragment {
    public interface Listener{
        void onEditPostMessageOkButtonClicked(PostDestination destination);
        void onEditPostMessageDeleteButtonClicked(PostDestination destination);
        void onEditPostMessageCancelButtonClicked();
    }

    /**
     * Bundle keys for the two arguments that newInstance stores and onCreate reads back.
     */
    private static final String TRIGGER = "TRIGGER";
    private static final String TRIGGER_DESTINATION = "TRIGGER_DESTINATION";

    // リスナ情報
    private Listener listener;

    // トリガ情報
    private TriggerInfo trigger;

    // 投稿先情報
    private PostDestination destination;

    private int charctorCount = 0;

    public EditPostMessageFragment() {
    }

    public static EditPostMessageFragment newInstance(TriggerInfo trigger, PostDestination destination) {
        EditPostMessageFragment fragment = new EditPostMessageFragment();
        Bundle args = new Bundle();
        args.putSerializable(TRIGGER, trigger);
        args.putSerializable(TRIGGER_DESTINATION, destination);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.trigger = (TriggerInfo)getArguments().getSerializable(TRIGGER);
            this.destination = (PostDestination) getArguments().getSerializable(TRIGGER_DESTINATION);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_edit_post_message, container, false);

        final EditText msg = (EditText)view.findViewById(R.id.editMessage);
        // A null or empty saved message falls back to the default text resource for the trigger's
        // condition, so a new destination starts with a template rather than a blank field.
        if (destination.getPostMessage() == null || "".equals(destination.getPostMessage())) {
            int messageId = ConditionMap.CONDITION_POST_MESSAGE.get(trigger.getCondition().getValue());
            msg.setText(getString(messageId));
        } else {
            msg.setText(destination.getPostMessage());
        }

        // ヘルプテキスト作成
        StringBuilder helpBuilder = new StringBuilder();
        // Each variable becomes one line of the form name:description, in the key order of the
        // description map.
        for (String name : PostMessageVariable.VARIABLES_DESCRIPTION_MAP.keySet()) {
            helpBuilder.append(name).append(":");
            helpBuilder.append(getContext().getString(PostMessageVariable.VARIABLES_DESCRIPTION_MAP.get(name)));
            helpBuilder.append("\n");
        }
        TextView description = (TextView)view.findViewById(R.id.valiableDescription);
        description.setText(helpBuilder.toString());

        // フッタの追加
        int footerLength = 0;
        // The footer is hidden for notification destinations or when the remove_footer function is
        // available; only a shown footer counts toward the character total, otherwise footerLength
        // stays 0.
        if (destination.getAccount().getType() == AccountType.NOTIFICATION ||
            AdditionalFunctionManager.getInstance().isAvailable("remove_footer")) {
            view.findViewById(R.id.footer).setVisibility(View.GONE);
        } else {
            // The length is measured on the same formatted string that is displayed, so the count
            // matches the footer shown.
            footerLength = getString(R.string.footer_msg, "3.0.0").length();
            TextView footer = (TextView)view.findViewById(R.id.footer);
            footer.setText(getString(R.string.footer_msg, "3.0.0"));
        }

        if (destination.getAccount().getType() == AccountType.TWITTER) {
            view.findViewById(R.id.twitterNotice).setVisibility(View.VISIBLE);
        } else {
            view.findViewById(R.id.twitterNotice).setVisibility(View.GONE);
        }

        // 文字数カウント
        int initialCount = footerLength + msg.getText().length();
        // The watcher is added after setText, so it never fires for the initial text. The first
        // count is set here, and the watcher is run once for its color.
        final TextView countText = (TextView)view.findViewById(R.id.charCount);
        countText.setText(Integer.toString(initialCount));

        // テキスト変更時の処理
        final int messageLength = footerLength;
        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The color is reset to gray on every change so the count goes back from red once
                // the text fits again.
                countText.setTextColor(Color.GRAY);
                // The count is the message length plus the footer length; the footer lives in a
                // separate view and is never part of the edited text.
                countText.setText(Integer.toString(s.length() + messageLength));

                // The limit comes from the per-account-type map, and Twitter is lowered to 140
                // when the default locale's language is Japanese, Korean or Chinese. For example,
                // with a 20-character footer and 125 characters typed the count is 145, which
                // exceeds 140 in those locales and turns red.
                int maxLength = AccountTypeMap.MAX_MESSAGE_MAP.get(destination.getAccount().getType());
                if (destination.getAccount().getType() == AccountType.TWITTER) {
                    String language = Locale.getDefault().getLanguage();
                    if (language.equals(Locale.JAPANESE.toString()) ||
                            language.equals(Locale.KOREAN.toString()) ||
                            language.equals(Locale.CHINESE.toString())) {
                        maxLength = 140;
                    }
                }

                if (s.length() + messageLength > maxLength) {
                    countText.setTextColor(Color.RED);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        msg.addTextChangedListener(watcher);
        watcher.onTextChanged(msg.getText(), 0, 0, msg.getText().length());

        // OKボタン
        final View btnOk = view.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // OKボタン
                destination.setPostMessage(msg.getText().toString());
                if (listener != null) {
                    listener.onEditPostMessageOkButtonClicked(destination);
                }
            }
        });

        // 削除ボタン
        final View btnDelete = view.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 削除ボタン
                if (listener != null) {
                    // Delete passes the destination as it came in, without the edited text.
                    listener.onEditPostMessageDeleteButtonClicked(destination);
                }
            }
        });

        // キャンセルボタン
        final View btnCancel = view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // キャンセルボタン
                if (listener != null) {
                    listener.onEditPostMessageCancelButtonClicked();
                }
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The listener is set only if the host implements Listener; otherwise all three buttons do
        // nothing.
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
