/*
 * Hosts the choice fragment in a plain container and acts as its listener. The selected type
 * chooses the next activity from AccountTypeMap.REGIST_CLASS_MAP.
 */
package org.norrenex.muu.tubetter;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import org.norrenex.muu.tubetter.constants.AccountType;
import org.norrenex.muu.tubetter.constants.AccountTypeMap;
import org.norrenex.muu.tubetter.constants.ArgumentKey;
import org.norrenex.muu.tubetter.fragment.ChoiceAccountFragment;

/**
 * Lets the user pick the kind of account to add, then opens that kind's sign-in screen.
 */
public class ChoiceAccountActivity extends AppCompatActivity implements ChoiceAccountFragment.Listener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_container);

        // Only a fresh start adds the fragment; after recreation the restored one is kept.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new ChoiceAccountFragment(), "CHOICE").commit();
        }
    }

    @Override
    public void onAccountSelected(AccountType type) {
        // The chosen type also goes to the opened activity as an extra, so it knows which kind of
        // account it is registering.
        Intent intent = new Intent().setClass(getApplicationContext(), AccountTypeMap.REGIST_CLASS_MAP.get(type));
        intent.putExtra(ArgumentKey.ACCOUNT_TYPE, type);
        startActivity(intent);
        // Finishing takes this chooser off the back stack, so going back from the sign-in screen
        // does not return here.
        finish();
    }
}
