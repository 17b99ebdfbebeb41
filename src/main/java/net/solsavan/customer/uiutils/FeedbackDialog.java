/*
 * Each show() builds and shows a fresh AlertDialog from dialog_feedback and passes the trimmed
 * text to the listener when submit is tapped.
 */
package net.solsavan.customer.uiutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import net.solsavan.customer.R;

/**
 * A text field and a submit button. The typed text goes to the listener and the dialog closes.
 */
public class FeedbackDialog {

    private Activity mActivity;
    /**
     * Must be non-null; the submit handler calls it without a check.
     */
    private FeedbackDialogFormListener mListener;

    public FeedbackDialog(Activity activity, FeedbackDialogFormListener listener) {
        mActivity = activity;
        mListener = listener;
    }

    public void show() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
        View dialogView = mActivity.getLayoutInflater().inflate(R.layout.dialog_feedback, null);
        final AppCompatEditText feedbackET = dialogView.findViewById(R.id.feedbackET);
        AppCompatButton submitFeedbackBtn = dialogView.findViewById(R.id.submitFeedbackBtn);
        builder.setView(dialogView);

        final AlertDialog dialog = builder.create();
        // Back and a touch outside both close the dialog without calling the listener, so only the
        // submit button produces a result.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();

        submitFeedbackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed first, so the dialog is already closing when the listener runs.
                dialog.dismiss();
                // Whitespace-only input arrives as an empty string; the button does not block an
                // empty submit.
                mListener.onFormSubmitted(feedbackET.getText().toString().trim());
            }
        });
    }

    public interface FeedbackDialogFormListener {
        void onFormSubmitted(String text);
    }
}
