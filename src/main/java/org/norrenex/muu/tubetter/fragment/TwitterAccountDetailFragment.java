/*
 * Shows one account's icon and name. When the content model holds a profile for that account, it
 * also shows the profile's last update time, image, name, description and friend, follower and
 * status counts. The account comes from the arguments written by newInstance and read back in
 * onCreate, and updateView reads that account when onCreateView builds the view.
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
import android.widget.ImageView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.text.DateFormat;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.ProfileInfo;
import org.norrenex.muu.tubetter.model.ContentModel;
import org.norrenex.muu.tubetter.model.ModelLocator;

public class TwitterAccountDetailFragment extends Fragment {

	private Handler handler = new Handler();
	private AccountInfo account;

	public TwitterAccountDetailFragment() {
	}

	public static TwitterAccountDetailFragment newInstance(AccountInfo account) {
		TwitterAccountDetailFragment fragment = new TwitterAccountDetailFragment();
		Bundle bundle = new Bundle();
		bundle.putSerializable(ArgumentKey.ACCOUNT, account);
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			this.account = (AccountInfo) getArguments().getSerializable(
					ArgumentKey.ACCOUNT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_twitter_account_deteil,
				container, false);

		updateView(view);

		return view;
	}

	private void updateView(View view) {

		ContentModel model = (ContentModel) ModelLocator.getInstance().getModel(
				"CONTENT_MODEL");
		// A null profile leaves only the icon and account name filled in, and every profile field
		// below is skipped.
		ProfileInfo profile = model.getProfile(account);

		ImageView accountImage = (ImageView) view.findViewById(R.id.accountImage);
		accountImage.setImageDrawable(null);
		accountImage.setImageBitmap(null);
		// As in the trigger list, the icon id is unboxed from the icon map entry for the account
		// type.
		int ai = AccountTypeMap.ICON_MAP.get(account.getType());
		accountImage.setImageBitmap(BitmapFactory.decodeResource(
				this.getResources(), ai));

		TextView accountText = (TextView) view.findViewById(R.id.account);
		accountText.setText(account.getAccount());

		if (profile != null) {
			// Uses a short date and a medium time in the default locale. The update time is passed
			// as a Long, which DateFormat treats as milliseconds since the epoch, and the result
			// is appended after the label text.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.MEDIUM);
			((TextView) view.findViewById(R.id.updateTime)).setText(getString(
					R.string.last_update_time)
					+ df.format(Long.valueOf(profile.getUpdateTime())));

			ImageView profileImage = (ImageView) view.findViewById(R.id.profileImage);
			profileImage.setImageDrawable(null);
			profileImage.setImageBitmap(null);
			if (profile.getProfileImageURL() != null
					&& !"".equals(profile.getProfileImageURL())) {
				InputStream is = null;
				// The stored value is opened as a local file path. Any failure is caught and
				// ignored, leaving the image empty, and the stream is closed in finally however
				// the block ends.
				try {
					is = new FileInputStream(profile.getProfileImageURL());
					profileImage.setImageBitmap(BitmapFactory.decodeStream(is));
				} catch (Exception e) {
					// NOP
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Exception e) {
							// NOP
						}
					}
				}
			}

			((TextView) view.findViewById(R.id.profielName)).setText(profile
					.getName());
			((TextView) view.findViewById(R.id.description)).setText(profile
					.getDescription());

			((TextView) view.findViewById(R.id.followsCount))
					.setText(getString(R.string.twitter_follows_count,
							Integer.valueOf(profile.getFriendsCount())));
			((TextView) view.findViewById(R.id.followersCount))
					.setText(getString(R.string.twitter_followers_count,
							Integer.valueOf(profile.getFollowersCount())));
			((TextView) view.findViewById(R.id.tweetCount))
					.setText(getString(R.string.twitter_tweet_count,
							Integer.valueOf(profile.getStatusesCount())));
		}
	}

	/**
	 * Only defers to Fragment; this fragment registers no listener or observer.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}
}
