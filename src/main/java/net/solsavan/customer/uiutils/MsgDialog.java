/*
 * Shows a message in a dialog fragment, taking its text and title from the "msg" and "title"
 * fragment arguments, with one button that dismisses it. The arguments must be set before the
 * fragment is created, since onCreate reads them without checking for null.
 */
package net.solsavan.customer.uiutils;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import net.solsavan.customer.R;

public class MsgDialog extends DialogFragment {

    TextView mMsgVw;
    TextView mMsgTitleVw;
    Button mOkBtn;
    private String mMsg;
    private String mTitle;

    public MsgDialog() {
        // Empty constructor required for DialogFragment
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMsg = getArguments().getString("msg");
        mTitle = getArguments().getString("title");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_msg, container, false);
        // The title goes both to the dialog window and to the title view inside the layout.
        getDialog().setTitle(mTitle);
        mMsgVw = (TextView) view.findViewById(R.id.msgtext);
        mMsgTitleVw = (TextView) view.findViewById(R.id.msgtitle);
        mOkBtn = (Button) view.findViewById(R.id.buttonok);
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing removes the fragment and its dialog together.
                dismiss();
            }
        });
        mMsgTitleVw.setText(mTitle);
        mMsgVw.setText(mMsg);
        return view;
    }
}
