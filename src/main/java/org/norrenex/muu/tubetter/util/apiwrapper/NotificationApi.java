/*
 * Shows posts as status bar notifications through NotificationUtil. It keeps no account state, so
 * the account methods do nothing and getAccountName returns null.
 */
package org.norrenex.muu.tubetter.util.apiwrapper;

import android.content.Context;

import org.norrenex.muu.tubetter.constants.TargetType;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.VideoInfo;
import org.norrenex.muu.tubetter.util.NotificationUtil;

/**
 * ステータスバー通知用APIラッパー
 */
public class NotificationApi implements PostApi {

	/**コンテキスト*/
	private Context context;
	
	/**
	 * コンストラクタ
	 * @param context
	 */
	public NotificationApi(Context context) {
		this.context = context;
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.PostApi#post(org.norrenex.muu.tubetter.util.apiwrapper.PostApi.PostObject)
	 */
	@Override
	public String post(PostObject post) throws Exception {
		// Every non-video post shares id 3, so each one replaces the previous notification; video
		// posts get their own id.
		int id = 3;
		String url = null;
		if (post.type == TargetType.VIDEO && post.extra != null  && post.extra instanceof VideoInfo) {
			VideoInfo info = (VideoInfo)post.extra;
			// Offsetting the row id keeps video ids clear of 3; for example, row 5 gives 10005.
			// The int cast keeps only the low 32 bits of a large row id.
			id = (int)(info.getRowId() + 10000L);
			url = info.getThumbnailUrl(); 
		}
		NotificationUtil.postNotification(context, id, post.msg, url);
		return post.msg;
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#getAccountName()
	 */
	@Override
	public String getAccountName() throws Exception {
		return null;
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccessTokenToAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccessTokenToAccount(AccountInfo account) {
	}

	/* (非 Javadoc)
	 * @see org.norrenex.muu.tubetter.util.apiwrapper.Api#setAccount(org.norrenex.muu.tubetter.data.AccountInfo)
	 */
	@Override
	public void setAccount(AccountInfo account) {
	}

}
