/*
 * Fills a spinner with cancel reasons read from remote config and reports the chosen reason and
 * the trimmed comment through OnCancelListener. The listener must be set with setData before a
 * button is tapped to be reached; without one, either button only dismisses the dialog. With a
 * listener present the dialog does not close itself, so dismissing it is left to the listener.
 */
package net.solsavan.customer.uiutils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.fragment.app.DialogFragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.Constants;
import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Asks for a cancel reason (remote config list of {reason}) and an optional comment. The choice
 * goes to the listener set with setData; closing the dialog reports a null reason.
 */
public class CancelDialog extends DialogFragment {

    /**
     * Null until setData is called; both click handlers check it before use.
     */
    private OnCancelListener mListener;

    public void setData(OnCancelListener listener) {
        mListener = listener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_cancel_reason, container, false);
        ImageView dismissIV = v.findViewById(R.id.dialogDismissIV);
        AppCompatButton cancelTripBtn = v.findViewById(R.id.cancelTripBtn);
        final AppCompatSpinner reasonSP = v.findViewById(R.id.reportReasonSP);
        final AppCompatEditText commentET = v.findViewById(R.id.reportCommentET);

        // Stays empty if the config value is not a JSON array, leaving the spinner with no items.
        List<String> reasons = new ArrayList<>();
        SolsaVanApp app = (SolsaVanApp) getActivity().getApplication();
        if (app != null) {
            FirebaseRemoteConfig remoteCfg = app.getConfig();
            // Malformed JSON keeps the reasons read before the error.
            try {
                // Each element must be an object with a "reason" string; the first element without
                // one ends the loop through the catch below.
                JSONArray reasonsJArr = new JSONArray(remoteCfg.getString(Constants.CUST_CANCEL_REASONS_CFG));
                for (int i = 0; i < reasonsJArr.length(); i++) {
                    reasons.add(reasonsJArr.getJSONObject(i).getString("reason"));
                }
            } catch (JSONException e) {
            }
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.spinner_item_row, reasons);
        // The same row layout serves both the closed spinner and its dropdown.
        adapter.setDropDownViewResource(R.layout.spinner_item_row);
        reasonSP.setAdapter(adapter);

        dismissIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null) {
                    // The close icon reports (null, null), while the cancel button always passes a
                    // comment string, possibly empty, so a listener can tell the two apart.
                    mListener.onCancelDone(null, null);
                } else {
                    dismiss();
                }
            }
        });

        cancelTripBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // No selected item (an empty list) gives a null reason.
                Object selected = reasonSP.getSelectedItem();
                String reason = selected != null ? selected.toString() : null;
                // Surrounding whitespace is trimmed, so a comment of only spaces arrives as "".
                String comment = commentET.getText().toString().trim();
                if (mListener != null) {
                    mListener.onCancelDone(reason, comment);
                } else {
                    dismiss();
                }
            }
        });
        return v;
    }

    public interface OnCancelListener {
        void onCancelDone(String reason, String comment);
    }
}
