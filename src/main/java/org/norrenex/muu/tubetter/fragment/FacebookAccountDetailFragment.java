/*
 * Shows the details of one Facebook-type account: its type icon and account name and, once the
 * content model has a profile for it, the last update time, a profile image read from a local
 * file, the screen name, the friend count and the token expiry. The account arrives serialized in
 * the fragment arguments, written by newInstance and read back in onCreate. While attached, the
 * fragment observes the account model. On a qualifying event it reloads the account by row id and
 * redraws. Re-login clicks go to the host only if the host implements Listener.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.constants.ExtraData;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;

public class FacebookAccountDetailFragment extends Fragment implements Observer {

    /**
     * Implemented by the host context to handle re-login requests; onAttach picks it up only when
     * the context implements it.
     */
    public interface Listener {
        void onClickFacebookRelogin(AccountInfo accountInfo);
    }

    /**
     * Root of the inflated layout. It is null until onCreateView, which lets updateView skip
     * redraws requested before the view exists.
     */
    private View view;
    private Listener listener;
    /**
     * Account being shown; each qualifying model event replaces it with the account model's copy.
     */
    private AccountInfo account;
    private Handler handler = new Handler();

    public FacebookAccountDetailFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the account under ArgumentKey.ACCOUNT in the fragment arguments, so the framework
     * keeps it when it re-creates the fragment; onCreate reads it back from there.
     */
    public static FacebookAccountDetailFragment newInstance(AccountInfo accountInfo) {
        FacebookAccountDetailFragment fragment = new FacebookAccountDetailFragment();
        Bundle args = new Bundle();
        args.putSerializable(ArgumentKey.ACCOUNT, accountInfo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            account = (AccountInfo)getArguments().getSerializable(ArgumentKey.ACCOUNT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_facebook_account_deteil, container, false);

        // The first render happens here, after the view field is set, because updateView does
        // nothing while it is null.
        updateView();

        return view;
    }

    /**
     * Fills the widgets from the current account and its profile in the content model. Only the
     * icon and the account name are written when the profile is null; every other field keeps what
     * it showed before.
     */
    private void updateView() {
        if (view == null) return;
        ContentModel model = ModelLocator.getInstance().getModel(Model.CONTENT);
        ProfileInfo profile = model.getProfile(account);

        ImageView iconImage = (ImageView) view.findViewById(R.id.accountImage);
        // Both the drawable and the bitmap are cleared before the type icon is decoded and set.
        // The icon's resource id is looked up by account type in AccountTypeMap.
        iconImage.setImageDrawable(null);
        iconImage.setImageBitmap(null);
        iconImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), AccountTypeMap.ICON_MAP.get(account.getType())));

        TextView accountNameText = (TextView) view.findViewById(R.id.account);
        accountNameText.setText(account.getAccount());

        if (profile != null) {
            // Date part in short style and time part in medium style; the same format serves both
            // the update time and the expiry.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM);

            TextView updateTimeText = (TextView) view.findViewById(R.id.updateTime);
            updateTimeText.setText(getString(R.string.last_update_time) + format.format(profile.getUpdateTime()));

            ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
            profileImage.setImageDrawable(null);
            profileImage.setImageBitmap(null);
            // The value is opened as a local file path, not fetched over the network. Any failure
            // to open or decode leaves the image cleared as just above.
            if (profile.getProfileImageURL() != null && !"".equals(profile.getProfileImageURL())) {
                InputStream stream = null;
                try {
                    stream = new FileInputStream(profile.getProfileImageURL());
                    Bitmap bitmap = BitmapFactory.decodeStream(stream);
                    profileImage.setImageBitmap(bitmap);
                } catch (Exception e) {
                    // Ignore
                } finally {
                    // Closing is tried whether decoding worked or not, and a failure to close is
                    // swallowed too.
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e) {
                            // Ignore
                        }
                    }
                }
            }

            TextView profileNameText = (TextView) view.findViewById(R.id.profielName);
            profileNameText.setText(profile.getScreenName());

            TextView friendText = (TextView) view.findViewById(R.id.friend);
            friendText.setText(String.valueOf(profile.getFriendsCount()));

            try {
                // Expiry is an epoch-millisecond long from extra data, red once past. If it can't be
                // read, the expiry text is left as is.
                long expires = account.getExtraData().getLong(ExtraData.TOKEN_EXPIRES);
                TextView expiresText = (TextView) view.findViewById(R.id.expires);
                expiresText.setText(format.format(expires));

                if (System.currentTimeMillis() > expires) {
                    ((TextView) view.findViewById(R.id.expires)).setTextColor(Color.RED);
                } else {
                    // A token that has not expired takes the update-time text colors, which undoes
                    // a red set by an earlier redraw of the same view.
                    expiresText.setTextColor(updateTimeText.getTextColors());
                }
            } catch (Exception e) {
                // Ignore
            }

            // The click handler is set only when a profile exists. It reads listener at click
            // time, so a click after onDetach does nothing.
            View button = view.findViewById(R.id.relogin);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onClickFacebookRelogin(account);
                    }
                }
            });
        }
    }

    @Override
    public void update(Observable o, Object data) {
        // Ignores notifications that carry no ModelEvent and, below, any from an observable other
        // than the account model.
        if (!(data instanceof ModelEvent)) return;

        ModelEvent event = (ModelEvent) data;

        if (o instanceof AccountModel) {

            // Failed events are dropped unless they are ACCOUNT_UPD. Successful events always
            // refresh.
            if (!event.isSuccess() && event.getFunction() != AccountModel.ACCOUNT_UPD)
                return;

            AccountModel model = ModelLocator.getInstance().getModel(Model.ACCOUNT);
            // Reloads by row id so the view shows the model's current copy rather than the copy
            // from the arguments.
            account = model.getAccount(account.getRowId());
            updateView();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener)context;
        }
        // Registered on attach and removed in onDetach, so account events arrive only while the
        // fragment is attached.
        AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        accountModel.addObserver(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the listener keeps a detached fragment from calling back into its old host.
        listener = null;
        AccountModel accountModel = ModelLocator.getInstance().getModel(Model.ACCOUNT);
        accountModel.deleteObserver(this);
    }
}
