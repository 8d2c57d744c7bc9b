/*
 * Shows fields for a provider URL, a user and a password, and an OK button that hands all three
 * texts to the hosting activity. The host receives them only if it implements Listener, since the
 * listener is bound in onAttach and cleared in onDetach; otherwise OK does nothing.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.norrenex.muu.tubetter.R;

/**
 * Takes the URL of a custom content provider and, where it needs them, a user and a password.
 * The texts are passed on as typed; the host checks them.
 */
public class CustomContentProviderAuthFragment extends Fragment {

    private Listener listener;

    /**
     * Public no-argument constructor, which the framework needs to re-create the fragment.
     */
    public CustomContentProviderAuthFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_custom_content_provider_auth, container, false);
        final EditText url = (EditText) view.findViewById(R.id.url);
        final EditText user = (EditText) view.findViewById(R.id.user);
        final EditText pass = (EditText) view.findViewById(R.id.pass);

        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Empty fields are passed as empty strings, and nothing is trimmed.
                    listener.onCustomContentBtnClicked(url.getText().toString(),
                            user.getText().toString(), pass.getText().toString());
                }
            }
        });
        return view;
    }

    public interface Listener {
        void onCustomContentBtnClicked(String url, String user, String pass);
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
        // Clearing the reference keeps the fragment from calling or holding the old activity after
        // it is detached.
        listener = null;
    }
}
