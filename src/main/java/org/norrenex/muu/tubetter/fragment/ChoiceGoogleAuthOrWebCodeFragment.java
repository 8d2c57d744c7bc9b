/*
 * Shows a radio group with Next and Back buttons and reports the user's choice to the hosting
 * activity through Listener. The host becomes the listener in onAttach only if it implements
 * Listener, and it is dropped in onDetach. Clicks before attach, after detach, or under a host
 * that is not a Listener therefore do nothing.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.AccountAuthType;

/**
 * Lets the user choose how to sign in to YouTube: with a Google account of the device or with a
 * code from the web consent page.
 */
public class ChoiceGoogleAuthOrWebCodeFragment extends Fragment {

    private Listener listener;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public ChoiceGoogleAuthOrWebCodeFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_choice_google_auth_or_web_code, container, false);
        final RadioGroup choice = (RadioGroup) view.findViewById(R.id.authChoice);

        view.findViewById(R.id.btnNext).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Any result other than the web code button, including no selection (-1),
                    // counts as Google sign-in.
                    listener.onAccountChoiceMethodNextClicked(
                            choice.getCheckedRadioButtonId() == R.id.webCode ? AccountAuthType.WEB_CODE : AccountAuthType.GOOGLE);
                }
            }
        });
        view.findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAccountChoiceMethodBackClicked();
                }
            }
        });
        return view;
    }

    public interface Listener {
        void onAccountChoiceMethodNextClicked(AccountAuthType authType);

        void onAccountChoiceMethodBackClicked();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Listener) {
            listener = (Listener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the reference keeps the fragment from holding the old activity after it is
        // detached.
        listener = null;
    }
}
