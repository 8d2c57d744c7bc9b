/*
 * Lets the user pick how to authenticate an account and sends them to the matching auth activity,
 * passing on the account type read from the launching intent. onCreate shows the choice fragment.
 * Its Next callback either starts the web-code flow at once or takes the Google path. On M and
 * later the Google path first checks three account permissions, may explain them in a dialog, and
 * then requests them; onRequestPermissionsResult starts the Google activity only if all three are
 * granted and otherwise closes. Each branch that launches an activity also finishes this one, so
 * Back does not return to the choice.
 */
package org.norrenex.muu.tubetter;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.norrenex.muu.tubetter.constants.AccountAuthType;
import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.fragment.ChoiceGoogleAuthOrWebCodeFragment;
import org.norrenex.muu.tubetter.util.Logger;

public class ChoiceAuthTypeActivity
		extends AppCompatActivity
		implements ChoiceGoogleAuthOrWebCodeFragment.Listener {

	/**
	 * Links the permission request made in requestPermissionsForGoogleAuth to its branch in
	 * onRequestPermissionsResult; any other request code falls through to the superclass.
	 */
	private static final int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 1234;

	/**
	 * Account type taken from the launching intent and forwarded unchanged as the ACCOUNT_TYPE
	 * extra to whichever auth activity is started; it stays null when there is no intent or extra.
	 */
	private AccountType accType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_container);

		Intent intent = getIntent();
		if (intent != null) {
			this.accType = (AccountType) intent.getSerializableExtra(ArgumentKey.ACCOUNT_TYPE);
		}

		ChoiceGoogleAuthOrWebCodeFragment firstFragment = new ChoiceGoogleAuthOrWebCodeFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.container, firstFragment, "FIRST")
				.addToBackStack(null)
				.commit();
	}

	@Override
	public void onAccountChoiceMethodNextClicked(AccountAuthType authType) {
		switch (authType) {
			case WEB_CODE:
				Intent webCodeIntent = new Intent();
				webCodeIntent.setClass(getApplicationContext(), WebCodeAuthActivity.class);
				webCodeIntent.putExtra(ArgumentKey.ACCOUNT_TYPE, accType);
				startActivity(webCodeIntent);
				finish();
				break;
			case GOOGLE:
				// Runtime permissions exist only from M on; older releases grant them at install,
				// so the Google activity is started directly.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					requestPermissionsForGoogleAuth();
				} else {
					Intent googleIntent = new Intent();
					googleIntent.setClass(getApplicationContext(), GoogleAuthActivity.class);
					googleIntent.putExtra(ArgumentKey.ACCOUNT_TYPE, accType);
					startActivity(googleIntent);
					finish();
				}
				break;
			// Any other auth type does nothing and leaves the choice screen open.
			default:
				break;
		}
	}

	private void requestPermissionsForGoogleAuth() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// permissionsList gets every permission not yet granted; permissionNeed gets a display
			// label only where addPermission returned false, that is, not granted and no rationale
			// suggested by the system.
			List<String> permissionNeed = new ArrayList<>();
			List<String> permissionsList = new ArrayList<>();
			if (!addPermission(permissionsList, Manifest.permission.GET_ACCOUNTS))
				permissionNeed.add("Get Accounts");
			if (!addPermission(permissionsList, Manifest.permission.MANAGE_ACCOUNTS))
				permissionNeed.add("Manage Accounts");
			if (!addPermission(permissionsList, Manifest.permission.USE_CREDENTIALS))
				permissionNeed.add("Use Credentials");

			// If something is missing, the code either explains first or requests outright; if
			// nothing is missing, it goes straight to the Google activity.
			if (permissionsList.size() > 0) {
				if (permissionNeed.size() > 0) {
					// Labels are joined with ", " after the resource prefix, so two labels give
					// the prefix followed by "Get Accounts, Use Credentials".
					String message = getString(R.string.need_google_auth_permission) + permissionNeed.get(0);
					for (int i = 1; i < permissionNeed.size(); i++)
						message = message + ", " + permissionNeed.get(i);
					new AlertDialog.Builder(this)
							.setMessage(message)
							.setPositiveButton(
									android.R.string.ok,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
												ChoiceAuthTypeActivity.this.requestPermissions(
														permissionsList.toArray(new String[permissionsList.size()]),
														REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
												);
										}
									}
							)
							.setNegativeButton(android.R.string.cancel, null)
							.create()
							.show();
					// Returning here means the request is made only from the dialog's OK button;
					// Cancel just closes the dialog and leaves this screen up.
					return;
				}
				requestPermissions(permissionsList.toArray(new String[permissionsList.size()]),
						REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
				);
			} else {
				Intent googleIntent = new Intent();
				googleIntent.setClass(getApplicationContext(), GoogleAuthActivity.class);
				googleIntent.putExtra(ArgumentKey.ACCOUNT_TYPE, accType);
				startActivity(googleIntent);
				finish();
			}
		}
	}

	/**
	 * Returns false only when the permission is ungranted and shouldShowRequestPermissionRationale
	 * is false. It returns true when the permission is granted, when the rationale flag is set,
	 * below M, or when the check throws (the exception is logged). An ungranted permission is
	 * appended to the list in both the false case and the rationale case.
	 */
	private boolean addPermission(List<String> permissionsList, String permission) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
					permissionsList.add(permission);
					// Check for Rationale Option
					if (!shouldShowRequestPermissionRationale(permission))
						return false;
				}
			} catch (Exception e) {
				Logger.put(e, false);
			}
		}
		return true;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS:
				// Each of the three permissions starts as granted, so one that was not part of the
				// request still passes the check; only results actually returned overwrite it. For
				// example, if only USE_CREDENTIALS was requested and then denied, its entry
				// becomes PERMISSION_DENIED and the activity finishes without starting Google
				// auth.
				Map<String, Integer> perms = new HashMap<>();
				// Initial
				perms.put(Manifest.permission.GET_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.MANAGE_ACCOUNTS, PackageManager.PERMISSION_GRANTED);
				perms.put(Manifest.permission.USE_CREDENTIALS, PackageManager.PERMISSION_GRANTED);
				// Fill with results
				for (int i = 0; i < permissions.length; i++)
					perms.put(permissions[i], grantResults[i]);
				// Check that all account permissions are granted
				if (perms.get(Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.MANAGE_ACCOUNTS) == PackageManager.PERMISSION_GRANTED
						&& perms.get(Manifest.permission.USE_CREDENTIALS) == PackageManager.PERMISSION_GRANTED) {
					// All Permissions Granted
					Intent googleIntent = new Intent();
					googleIntent.setClass(getApplicationContext(), GoogleAuthActivity.class);
					googleIntent.putExtra(ArgumentKey.ACCOUNT_TYPE, accType);
					startActivity(googleIntent);
					finish();
				} else {
					// Any denial ends the flow by closing this activity with nothing launched.
					finish();
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onAccountChoiceMethodBackClicked() {
		finish();
	}
}
