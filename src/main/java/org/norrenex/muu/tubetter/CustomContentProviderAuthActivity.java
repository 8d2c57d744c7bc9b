/*
 * Adds a custom content provider account from a URL, user and password, and shows the service's
 * progress while the account is added. onCreate subscribes to the account model, binds the service
 * through it and registers a receiver for add-account progress broadcasts; onDestroy undoes all
 * three. The form fragment's callback validates the URL, shows the login fragment and checks the
 * credentials with getProfile on a background thread. On success, sendMessage opens a progress
 * dialog and asks the model to add the account. Progress broadcasts for this type and URL advance
 * the dialog, and the model's ACCOUNT_ADD event closes it, then either finishes or reports the
 * failure.
 */
package org.norrenex.muu.tubetter;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;

import java.util.Observable;
import java.util.Observer;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.data.AccountInfo;
import org.norrenex.muu.tubetter.fragment.CustomContentProviderAuthFragment;
import org.norrenex.muu.tubetter.fragment.LoginFragment;
import org.norrenex.muu.tubetter.model.AccountModel;
import org.norrenex.muu.tubetter.model.Model;
import org.norrenex.muu.tubetter.model.ModelEvent;
import org.norrenex.muu.tubetter.model.ModelLocator;
import org.norrenex.muu.tubetter.model.TubetterServiceConnection;
import org.norrenex.muu.tubetter.util.Logger;
import org.norrenex.muu.tubetter.util.ServiceProgressReceiver;
import org.norrenex.muu.tubetter.util.apiwrapper.CustomContentProviderApi;

public class CustomContentProviderAuthActivity
		extends AppCompatActivity
		implements Observer, CustomContentProviderAuthFragment.Listener {

	/**
	 * Service binding obtained from the account model; it is passed into addAccount and released
	 * in onDestroy.
	 */
	private TubetterServiceConnection connection;
	private ServiceProgressReceiver receiver;
	private Handler handler = new Handler();
	/**
	 * Progress dialog shared by the handler runnables and the background button. It is read and
	 * replaced only while holding the activity's lock, and set to null once dismissed so later
	 * broadcasts skip it.
	 */
	private ProgressDialog progress;
	private AccountType type;
	/**
	 * URL of the account being added; it is set before the background check and used by the
	 * receiver to ignore progress for other accounts.
	 */
	private String url;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);

		Intent intent = getIntent();
		if (intent != null)
			this.type = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);

		ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT)
				.addObserver(this);

		this.connection = ModelLocator.getInstance()
				.<AccountModel>getModel(Model.ACCOUNT)
				.bindService();

		this.receiver = new ServiceProgressReceiver(new ServiceProgressReceiver.Listener() {
			@Override
			public void onProgressReceive(final Intent intent) {
				AccountType type = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);
				String name = intent.getStringExtra("NAME");

				// Only broadcasts for the same account type and this URL count. Extras missing
				// from the intent default to 1 for TOTAL and COUNT, and to false for FINISH.
				if (type == CustomContentProviderAuthActivity.this.type && name.equals(url)) {
					final int total = intent.getIntExtra("TOTAL", 1);
					final int count = intent.getIntExtra("COUNT", 1);
					final boolean finish = intent.getBooleanExtra("FINISH", false);
					handler.post(new Runnable() {
						@Override
						public void run() {
							synchronized (CustomContentProviderAuthActivity.this) {
								if (finish) {
									if (progress != null) {
										progress.dismiss();
										progress = null;
									}
								} else {
									if (progress != null) {
										// A max of 1 is the value sendMessage starts with, so the
										// first progress update switches the message and sets the
										// real maximum. For example, TOTAL 40 and COUNT 5 give max
										// 40 and progress 5; later updates only move the progress.
										if (progress.getMax() == 1) {
											progress.setMessage(getString(R.string.add_account_get_content));
											progress.setMax(total);
										}
										progress.setProgress(count);
									}
								}
							}
						}
					});
				}
			}
		});
		IntentFilter filter = new IntentFilter();
		filter.addAction(ServiceProgressReceiver.ACTION_ADD_ACCOUNT_PROGERSS);
		registerReceiver(receiver, filter);

		CustomContentProviderAuthFragment firstFragment = new CustomContentProviderAuthFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, firstFragment, "FIRST")
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Notifications that carry no ModelEvent are ignored, and so are events other than
		// ACCOUNT_ADD.
		if (!(data instanceof ModelEvent))
			return;
		final ModelEvent event = (ModelEvent) data;

		if (observable instanceof AccountModel) {
			if (event.getFunction() == AccountModel.ACCOUNT_ADD) {
				// Posted to the handler so the dialog work runs on the thread that created the
				// activity, whatever thread the model notifies on.
				handler.post(new Runnable() {
					@Override
					public void run() {
						synchronized (CustomContentProviderAuthActivity.this) {
							if (progress != null) {
								progress.dismiss();
								progress = null;
							}
						}
						if (event.isSuccess()) {
							finish();
						} else {
							// On failure the event's extra is treated as a String and appended to
							// the error text; the activity finishes once the user confirms.
							String message = (String) event.getExtra();
							AlertDialog.Builder builder = new AlertDialog.Builder(
									CustomContentProviderAuthActivity.this);
							builder.setTitle(getString(R.string.error));
							builder.setMessage(getString(R.string.login_failed) + "\n" + message);
							builder.setCancelable(false);
							builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									finish();
								}
							});
							builder.create().show();
						}
					}
				});
			}
		}
	}

	@Override
	public void onCustomContentBtnClicked(final String url, final String user, final String pass) {
		// A null or empty URL shows an error and stays on the form, unlike later errors, whose
		// dialog finishes the activity.
		if (url == null || "".equals(url)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(getString(R.string.error));
			builder.setMessage(getString(R.string.must_be_input_url));
			builder.setCancelable(false);
			builder.setPositiveButton(getString(android.R.string.ok), null);
			builder.create().show();
			return;
		}

		// A URL already registered as a custom content account is rejected, because the account
		// name here is the URL itself.
		for (AccountInfo info : ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT)
				.getAccounts(AccountType.CUSTOM_CONTENT)) {
			if (info.getAccount().equals(url)) {
				showErrorDialog(getString(R.string.already_register_url_or_name));
				return;
			}
		}

		this.url = url;

		// The login fragment stays on screen while the background check runs.
		getSupportFragmentManager().beginTransaction().replace(R.id.container, new LoginFragment(), "Login")
				.addToBackStack(null).commit();

		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				AccountInfo info = new AccountInfo(AccountType.CUSTOM_CONTENT, url, user, pass);
				CustomContentProviderApi api = new CustomContentProviderApi(info);
				try {
					api.getProfile();
					sendMessage(info);
					return true;
				} catch (Exception e) {
					// An untrusted certificate fails the login too: certificate checks stay on.
					Logger.put(e);
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Success needs nothing here, because the progress dialog and the model's
				// ACCOUNT_ADD event close the screen.
				if (success)
					return;
				showErrorDialog(getString(R.string.login_failed));
			}
		}.execute();
	}

	/**
	 * Called from doInBackground: dialog creation is posted to the handler, while addAccount is
	 * called directly on the background thread.
	 */
	private void sendMessage(final AccountInfo info) throws Exception {
		handler.post(new Runnable() {
			@Override
			public void run() {
				synchronized (CustomContentProviderAuthActivity.this) {
					progress = new ProgressDialog(CustomContentProviderAuthActivity.this);
					progress.setTitle(getString(R.string.title_activity_create_posting_account));
					progress.setMessage(getString(R.string.add_account_init));
					progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
					progress.setCancelable(false);
					// A max of 1 marks the dialog as not yet sized; the first progress broadcast
					// replaces it with TOTAL.
					progress.setMax(1);
					// This button lets the add continue without the dialog. It drops the dialog,
					// nulls the field so progress updates stop, and finishes after the notice is
					// confirmed.
					progress.setButton(DialogInterface.BUTTON_POSITIVE,
									getString(R.string.add_account_execute_background),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									synchronized (CustomContentProviderAuthActivity.this) {
										if (progress != null) {
											progress.dismiss();
											progress = null;
											AlertDialog.Builder builder = new AlertDialog.Builder(CustomContentProviderAuthActivity.this);
											builder.setCancelable(false);
											builder.setTitle(R.string.info);
											builder.setMessage(getString(R.string.add_account_background_notice));
											builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialog, int which) {
													finish();
												}
											});
											builder.show();
										}
									}
								}
							});
					progress.show();
				}
			}
		});
		ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT)
				.addAccount(this.connection, info);
	}

	/**
	 * Every error shown through this method finishes the activity when OK is pressed.
	 */
	public void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getString(R.string.error));
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		builder.create().show();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// When the first fragment is visible, Back closes the activity instead of popping that
			// fragment and leaving an empty container.
			if (getSupportFragmentManager().findFragmentByTag("FIRST").isVisible()) {
				finish();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onDestroy() {
		// Undoes onCreate's observer, service binding and receiver registration so no callback
		// reaches a destroyed activity.
		ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT)
				.deleteObserver(this);

		ModelLocator.getInstance().<AccountModel>getModel(Model.ACCOUNT)
				.unbindService(this.connection);
		unregisterReceiver(receiver);
		super.onDestroy();
	}
}
