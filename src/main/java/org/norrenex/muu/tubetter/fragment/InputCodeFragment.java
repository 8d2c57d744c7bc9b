/*
 * Shows a screen with two buttons: one opens the request URL given to newInstance in an external
 * viewer, the other hands the text typed into the code field to the host. The URL travels in the
 * fragment's arguments, so it is still there when the system re-creates the fragment. The host
 * gets the code only if it implements Listener. That listener is captured in onAttach and cleared
 * in onDetach, so clicks outside that span are dropped.
 */
package org.norrenex.muu.tubetter.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.norrenex.muu.tubetter.R;
import org.norrenex.muu.tubetter.constants.ArgumentKey;

/**
 * Opens the consent page in the browser and takes the code that the page shows.
 */
public class InputCodeFragment extends Fragment {

    /**
     * Non-null only between onAttach and onDetach, and only when the attached context implements
     * Listener.
     */
    private Listener listener;

    public InputCodeFragment() {
    }

    /**
     * Use this rather than the bare constructor, because onCreateView reads the URL from the
     * arguments set here.
     */
    public static InputCodeFragment newInstance(String requestUrl) {
        InputCodeFragment fragment = new InputCodeFragment();
        Bundle args = new Bundle();
        args.putString(ArgumentKey.REQUEST_URL, requestUrl);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_input_code, container, false);
        final String requestUrl = getArguments().getString(ArgumentKey.REQUEST_URL);
        final EditText code = (EditText) view.findViewById(R.id.code);

        view.findViewById(R.id.btnOpenUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_VIEW with the parsed URL lets the system choose the app that shows the
                // page.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(requestUrl)));
            }
        });
        view.findViewById(R.id.btnOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // The text is passed exactly as typed, with no trimming, and may be empty.
                    listener.onInputCodeClickOk(code.getText().toString());
                }
            }
        });
        return view;
    }

    public interface Listener {
        void onInputCodeClickOk(String code);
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
        listener = null;
    }
}
