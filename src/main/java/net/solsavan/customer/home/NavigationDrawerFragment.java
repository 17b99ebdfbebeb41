package net.solsavan.customer.home;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsavan.models.User;
import com.solsavan.teutilslib.UserSessionManager;

import java.util.HashMap;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.login.ProfileNewActivity;

/**
 * Fragment managing the behaviors, interactions and presentation of the navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {
    public static final String DRAWER_PREF_NAME = "drawerpref";
    public static final String KEY_USER_LEARNED_DRAWER = "user_learned_drawer";
    private RecyclerView navigationRV;
    private FrameLayout profileMainFL;
    private ConstraintLayout navigationHeaderCL;
    private AppCompatTextView userDispName, userCellView, userClassView, displayUserNameTV;
    private NavigationDrawerAdapter mNavigationDrawerAdapter;

    /**
     * A pointer to the current callbacks instance (the Activity).
     */
    private NavigationDrawerCallbacks mCallbacks;

    /**
     * Helper component that ties the action bar to the navigation drawer.
     */
    private ActionBarDrawerToggle mDrawerToggle;

    private DrawerLayout mDrawerLayout;
    private View containerView;

    /**
     * A flag to determine whether fragment restored from the savedInstanceState or not.
     */
    private Boolean mFromSavedInstanceState;

    /**
     * Whether the user has learned about the existence of the drawer.
     */
    private Boolean mUserLearnedDrawer;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view itself.
        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initViews must run before initRV, because initRV uses navigationRV. Both look views up
        // through the activity, which works only once onCreateView has inflated this layout into
        // it.
        initViews();
        initRV();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read the value of 'KEY_USER_LEARNED_DRAWER' from the shared preferences.
        String prefValue = readFromPreferences(getActivity().getApplicationContext(),
                KEY_USER_LEARNED_DRAWER, "false");
        // Boolean.valueOf gives true only for "true" in any case; the "false" default and any
        // other text give false.
        mUserLearnedDrawer = Boolean.valueOf(prefValue);

        // If savedInstanceState is not null, the fragment is being restored.
        if (savedInstanceState != null) {
            mFromSavedInstanceState = true;
        } else {
            mFromSavedInstanceState = false;
        }
    }

    /*
     * Initialise [NavigationDrawer] Recycler View for initiating all the action tabs
     * at profile.
     */
    private void initRV() {
        mNavigationDrawerAdapter = new NavigationDrawerAdapter(getActivity());
        navigationRV.setAdapter(mNavigationDrawerAdapter);
        navigationRV.setLayoutManager(new LinearLayoutManager(getActivity()));
    }

    /*
     * @initViews()
     * This function contains method to initialise all views on the
     * Navigation Drawer[View].
     */
    private void initViews() {
        navigationRV = (RecyclerView) getActivity().findViewById(R.id.navigationRV);
        profileMainFL = (FrameLayout) getActivity().findViewById(R.id.profileMainFL);
        navigationHeaderCL = (ConstraintLayout) getActivity().findViewById(R.id.navigationHeaderCL);
        userDispName = (AppCompatTextView) getActivity().findViewById(R.id.userDispName);
        userCellView = (AppCompatTextView) getActivity().findViewById(R.id.userCellView);
        userClassView = (AppCompatTextView) getActivity().findViewById(R.id.userClassView);
        displayUserNameTV = (AppCompatTextView) getActivity().findViewById(R.id.displayUserNameTV);

        // Open the profile screen when the Navigation Drawer's Header is clicked.
        navigationHeaderCL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), ProfileNewActivity.class));
            }
        });
    }

    /*
     * @getUserSession() takes input as UserSessionManager
     * class object to retrieve data stored in profile at the time
     * of login.
     * @Parameters - UserSessionManager session
     */
    public void getUserSession(UserSessionManager session) {
        // Does nothing when there is no session or the fragment is not attached to an activity.
        if (session != null && getActivity() != null) {

            User user = ((SolsaVanApp) (getActivity().getApplication())).getUser_2();

            // Retrieve user details for displaying in to the Navigation Drawer.
            HashMap<String, String> userDetails = session.getUserDetails();

            // Get user display name
            userDispName.setText(userDetails.get("displayName"));

            // Get user contact
            userCellView.setText("+91 " + session.getContact());

            // Get user's account classification.
            if (user.getClassification() != null) {
                userClassView.setText(user.getClassification());
            }

            // Getting Display Name Initials on the circular view.
            String name = userDetails.get("displayName");
            // Shows up to two leading characters, so "Ravi" gives "Ra" and "A" gives "A". An empty
            // name leaves the previous text in place.
            if (name.length() > 1) {
                displayUserNameTV.setText(name.substring(0, 2));
            } else {
                if (name.length() == 1) {
                    displayUserNameTV.setText(name.substring(0, 1));
                }
            }
        }
    }

    public static String readFromPreferences(Context context, String preferenceName, String defaultValue) {
        // Every drawer preference lives in the private DRAWER_PREF_NAME file, shared with
        // saveToPreferences.
        SharedPreferences sharedPreferences = context.getSharedPreferences(DRAWER_PREF_NAME, Context.MODE_PRIVATE);
        return sharedPreferences.getString(preferenceName, defaultValue);
    }

    /**
     * Does nothing before setUp has supplied the drawer layout.
     */
    public void closeDrawer() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(containerView);
        }
    }

    /**
     * Call only after setUp, since mDrawerToggle and mDrawerLayout are null until then. Removing
     * the listener stops open and close callbacks, and the navigation icon then acts as back.
     */
    public void detachDrawer(final AppCompatActivity mActivity) {
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mDrawerLayout.removeDrawerListener(mDrawerToggle);
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mActivity.onBackPressed();
            }
        });

    }

    /**
     * Call only after setUp. The back listener from detachDrawer stays set, but the toggle uses it
     * only while the indicator is disabled.
     */
    public void attachDrawer(AppCompatActivity mActivity) {
        mActivity.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        mDrawerToggle.setDrawerIndicatorEnabled(true);
        mDrawerLayout.addDrawerListener(mDrawerToggle);
    }

    /**
     * Replaces the adapter so the list is rebuilt; the existing layout manager is kept.
     */
    public void reInitAdapter(int taskType) {
        mNavigationDrawerAdapter = new NavigationDrawerAdapter(getActivity());
        navigationRV.setAdapter(mNavigationDrawerAdapter);
    }

    /*
     * Ties the drawer layout to the toolbar through an ActionBarDrawerToggle.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        // fragmentId is the view hosting this fragment; closeDrawer closes the drawer by that
        // view.
        containerView = getActivity().findViewById(fragmentId);
        mDrawerLayout = drawerLayout;

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout, toolbar, R.string.drawer_open, R.string
                .drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

                if (!mUserLearnedDrawer) {
                    mUserLearnedDrawer = true;
                }
                /*
                 * Save the boolean value of user_learned_drawer to the preference.
                 */
                saveToPreferences(getActivity(), KEY_USER_LEARNED_DRAWER, String.valueOf(mUserLearnedDrawer));
                // Rebuilds the options menu so it can reflect the drawer's new state.
                getActivity().invalidateOptionsMenu();
                // mCallbacks is set in onAttach only when the context is an Activity.
                mCallbacks.isDrawerOpened(false);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                getActivity().invalidateOptionsMenu();
                mCallbacks.isDrawerOpened(true);
            }
        };

        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // With the indicator disabled, the toggle sends toolbar navigation clicks to the listener
        // set below instead of toggling the drawer itself.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        // syncState is posted so it runs after the drawer layout has laid out and restored its
        // open or closed state, keeping the toolbar icon in step with the drawer.
        mDrawerLayout.post(new Runnable() {
            @Override
            public void run() {
                mDrawerToggle.syncState();
            }
        });

        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isDrawerVisible is also true while the drawer is only partly open, so a click
                // during a slide closes it.
                if (mDrawerLayout.isDrawerVisible(GravityCompat.START)) {
                    mDrawerLayout.closeDrawer(GravityCompat.START);
                } else {
                    mDrawerLayout.openDrawer(GravityCompat.START);
                }
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A failed cast is rethrown with a message naming the required interface. A context that
        // is not an Activity leaves mCallbacks null.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mCallbacks = (NavigationDrawerCallbacks) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
            }
        }

    }

    /**
     * Stores a string value in the drawer preferences.
     */
    public static void saveToPreferences(Context context, String preferenceName, String preferenceValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(DRAWER_PREF_NAME,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(preferenceName, preferenceValue);
        // apply writes to disk in the background, but reads in this process see the new value at
        // once.
        editor.apply();
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public interface NavigationDrawerCallbacks {
        /**This method is to check drawer is opened or not*/
        void isDrawerOpened(Boolean drawerStatus);
    }
}
