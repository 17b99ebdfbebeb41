/*
 * Refer-and-earn screen. It inflates the view, then fills the message from the app's remote config
 * once the activity exists. A tap on the share button builds an invite link holding the signed-in
 * user's id and offers it to any app that accepts plain text.
 */
package net.solsavan.customer.test;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.fragment.app.Fragment;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.teutilslib.UserSessionManager;

import net.solsavan.customer.Constants;
import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;

/**
 * Refer and earn: shows the refer message from remote config and shares an invite link that
 * carries the user's id as "invitedby".
 */
public class ReferEarnFragment extends Fragment implements View.OnClickListener {

    /**
     * SplashActivity stores "invitedby" for a new install, and opens this screen for a signed-in
     * user when the path contains "refercustomer".
     */
    private static final String INVITE_LINK = "https://invite.solsavan.example/refercustomer";

    private AppCompatTextView referMsgTV;
    private AppCompatButton referShareBtn;
    private FirebaseRemoteConfig mFBRemoteCfg;
    private UserSessionManager mSession;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_refer_earn, container, false);
        referMsgTV = v.findViewById(R.id.referMsgTV);
        referShareBtn = v.findViewById(R.id.referShareBtn);
        referShareBtn.setOnClickListener(this);
        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The session and config are set here rather than in onCreateView, because both need the
        // host activity. mFBRemoteCfg stays null when the application object is null.
        mSession = new UserSessionManager(getActivity().getApplicationContext(), null,
                getResources().getInteger(android.R.integer.config_shortAnimTime));
        SolsaVanApp app = (SolsaVanApp) getActivity().getApplication();
        if (app != null) {
            mFBRemoteCfg = app.getConfig();
            referMsgTV.setText(mFBRemoteCfg.getString(Constants.CUSTAPP_REFER_MSG_CFG));
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.referShareBtn) {
            shareInvite();
        }
    }

    private void shareInvite() {
        // The user id comes from the stored login session.
        String userId = mSession.getUserDetails().get(UserSessionManager.KEY_USER_ID);
        // appendQueryParameter URL-encodes the id, so an id of "u42" adds "?invitedby=u42" to the
        // link.
        String inviteLink = Uri.parse(INVITE_LINK).buildUpon()
                .appendQueryParameter("invitedby", userId)
                .build().toString();
        // Without the config, the shared text is just a space followed by the link.
        String shareMsg = mFBRemoteCfg != null ? mFBRemoteCfg.getString(Constants.CUSTAPP_SHARELINK_MSG_CFG) : "";

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareMsg + " " + inviteLink);
        startActivity(Intent.createChooser(shareIntent, getString(R.string.refer_share_title)));
    }
}
