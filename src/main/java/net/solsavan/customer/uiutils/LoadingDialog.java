/*
 * Wraps a title-less Dialog with a transparent background and the custom loading layout, so a text
 * message can be shown while work runs. The Activity constructor builds the dialog once; show and
 * cancel then check its state and swallow exceptions. With the no-argument constructor, the dialog
 * and activity stay null, so show and cancel do nothing.
 */
package net.solsavan.customer.uiutils;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import net.solsavan.customer.R;

public class LoadingDialog {

    private Dialog mLoadingDialog;
    private Activity mActivity;
    private TextView mLoadingtext;

    public LoadingDialog(Activity activity) {
        this.mActivity = activity;
        mLoadingDialog = new Dialog(activity);
        mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        mLoadingDialog.setContentView(R.layout.custom_loading_dialog);
        mLoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        // The back button can close the dialog, but touches outside it cannot.
        mLoadingDialog.setCanceledOnTouchOutside(false);
        mLoadingDialog.setCancelable(true);
        // The text view is looked up only after setContentView, because the dialog has no layout
        // views before that.
        mLoadingtext = (TextView) mLoadingDialog.findViewById(R.id.progressLoadingText);

    }

    public LoadingDialog() {
    }

    public void show(String text) {
        try {
            // The text is updated even when the dialog is already showing, so repeated calls
            // change the message without showing it again.
            if (mLoadingtext != null) mLoadingtext.setText(text);
            if (mLoadingDialog != null && !mLoadingDialog.isShowing()) {
                if (mActivity != null) mLoadingDialog.show();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void setContent(String text) {
        mLoadingtext.setText(text);
    }

    public void cancel() {
        try {
            // Only a showing dialog is closed, so calling cancel when nothing is showing does
            // nothing.
            if(mLoadingDialog != null && mLoadingDialog.isShowing()) {
                if (mActivity != null) {
                    mLoadingDialog.cancel();
                    mLoadingDialog.dismiss();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public boolean isShowing() {
        return mLoadingDialog.isShowing();
    }

    android.app.ProgressDialog mk;
    ProgressBar progress;
}
