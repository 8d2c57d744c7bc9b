/*
 * Edits the post message a trigger sends to one account and returns the updated trigger to the
 * caller as a RESULT_OK extra. In new mode it first shows the post account list and, on selection,
 * opens the editor for that account's destination. In edit mode it opens the editor at once on the
 * destination from the intent. OK copies the edited message into the matching destination of the
 * trigger, Delete removes that destination, and Cancel finishes without setting a result.
 */
package org.norrenex.muu.tubetter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import org.norrenex.muu.tubetter.constants.AccountCategory;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.data.PostDestination;
import org.norrenex.muu.tubetter.data.TriggerInfo;
import org.norrenex.muu.tubetter.fragment.AccountListFragment;
import org.norrenex.muu.tubetter.fragment.EditPostMessageFragment;

public class EditPostMessageActivity
		extends AppCompatActivity
		implements AccountListFragment.Listener, EditPostMessageFragment.Listener {

	/**
	 * Defaults to new mode; when in new mode and no destination was passed, a fresh one is created
	 * for the account chosen later.
	 */
	private boolean isNew = true;
	private TriggerInfo trigger;
	private PostDestination destination;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_post_message);

		Intent intent = getIntent();
		if (intent != null) {
			isNew = intent.getBooleanExtra(ArgumentKey.MODE_NEW, true);
			trigger = (TriggerInfo) intent.getSerializableExtra(ArgumentKey.TRIGGER);
			destination = (PostDestination) intent.getSerializableExtra(ArgumentKey.TRIGGER_DESTINATION);
			if (isNew && destination == null)
				destination = new PostDestination();
		}

		if (isNew) {
			AccountListFragment fragment = AccountListFragment.newInstance(AccountCategory.POST, true);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "FIRST")
					.addToBackStack(null).commit();
		} else {
			EditPostMessageFragment fragment =
					EditPostMessageFragment.newInstance(trigger, destination);
			getSupportFragmentManager().beginTransaction().add(R.id.container, fragment, "FIRST")
					.addToBackStack(null).commit();
		}
	}

	@Override
	public boolean onAccountSelected(AccountInfo info) {
		// If the trigger already has a destination for an account of the same type and name, that
		// one is edited instead of adding a second entry.
		for (PostDestination destination : trigger.getDestinationList()) {
			if (destination.getAccount() != null) {
				if (destination.getAccount().getType() == info.getType()
						&& destination.getAccount().getAccount().equals(info.getAccount())) {
					EditPostMessageFragment fragment =
							EditPostMessageFragment.newInstance(trigger, destination);
					getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "EditPostMessage")
							.addToBackStack(null).commit();
					return true;
				}
			}
		}
		this.destination.setAccount(info);
		// After Back and another account, this destination is already in the list: re-pointed, not added again.
		if (!trigger.getDestinationList().contains(this.destination))
			trigger.getDestinationList().add(this.destination);
		EditPostMessageFragment fragment =
				EditPostMessageFragment.newInstance(trigger, this.destination);
		getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, "EditPostMessage")
				.addToBackStack(null).commit();
		return true;
	}

	@Override
	public void onEditPostMessageOkButtonClicked(PostDestination dest) {
		// The destination is found by the account's row id, so the trigger's own entry is updated
		// even when dest is a separate object; if no entry matches, the trigger is returned
		// unchanged.
		PostDestination target = null;
		for (PostDestination destination : trigger.getDestinationList()) {
			if (destination.getAccount().getRowId() == dest.getAccount().getRowId()) {
				target = destination;
				break;
			}
		}
		if (target != null) {
			target.setPostMessage(dest.getPostMessage());
		}
		setResult();
		finish();
	}

	@Override
	public void onEditPostMessageDeleteButtonClicked(PostDestination dest) {
		PostDestination target = null;
		for (PostDestination destination : trigger.getDestinationList()) {
			if (destination.getAccount().getRowId() == dest.getAccount().getRowId()) {
				target = destination;
				break;
			}
		}
		if (target != null) {
			trigger.getDestinationList().remove(target);
		}
		setResult();
		finish();
	}

	private void setResult() {
		Intent intent = new Intent();
		intent.putExtra(ArgumentKey.TRIGGER, trigger);
		setResult(RESULT_OK, intent);
	}

	/**
	 * No result is set here, so the caller gets the default cancelled result.
	 */
	@Override
	public void onEditPostMessageCancelButtonClicked() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back on the first fragment closes the activity rather than popping it off and
			// leaving the container empty.
			if (getSupportFragmentManager().findFragmentByTag("FIRST").isVisible()) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
