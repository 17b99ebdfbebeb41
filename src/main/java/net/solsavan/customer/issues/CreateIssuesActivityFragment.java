/*
 * Shows a ride's details next to a spinner of issue types read from remote config, then builds a
 * Ticket from the chosen issue, the user's session and the trip, and sends it through
 * TicketsLoader. onCreate parses the trip JSON argument into mTrip. onCreateView uses mTrip to
 * fill or hide the detail views, and onSubmit uses it to attach vehicle, driver and trip data.
 * sendTicketToServer shows a non-cancelable progress dialog and posts a 25-second timeout task.
 * onTicketCreateCompleted cancels that task, dismisses the dialog, and either shows the failure
 * toast or logs an analytics event and finishes the activity.
 */
package net.solsavan.customer.issues;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.solsavan.models.Ticket;
import com.solsavan.models.TransportRequestItem;
import com.solsavan.tedataservices.AsyncTasks.TicketsLoader;
import com.solsavan.teutilslib.UserSessionManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.solsavan.customer.R;
import net.solsavan.customer.SolsaVanApp;
import net.solsavan.customer.uiutils.ProgressDialog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for reporting a new ride issue
 */
public class CreateIssuesActivityFragment extends Fragment implements TicketsLoader.TicketsCallbacks {
  /**
   * Tag used for the Log call when the remote-config issues fail to parse.
   */
  private static final String TAG = "IssueCreate";

  //arguments for the fragment.
  protected static final String ARG_TRIPJSON = "tripjson";
  protected static final String ACTION_TICKET_SUBMITTED = "issuesubmitted";

  protected FirebaseRemoteConfig mFBRemoteCfg; //for reading app remote config for the issues options


  private UserSessionManager mSession;
  private ProgressDialog mProgDlg;

  //trip model
  private TransportRequestItem mTrip;
  /**
   * Ticket JSON built by onSubmit; sendTicketToServer returns without sending while it is null.
   */
  private JSONObject mTicket;
  private FirebaseAnalytics mFirebaseAnalytics;

  //page title
  private String mTitle;


  //to show progress during ticket submit.
  private Handler m_progressViewHandler;
  /**
   * Timeout task that sendTicketToServer posts. If onTicketCreateCompleted has not removed it
   * within 25 seconds, it hides the progress dialog and shows the failure toast. The getActivity
   * check skips the toast once the fragment is detached, because the toast needs a context.
   */
  private Runnable m_progressViewHandlerTask = new Runnable() {
    @Override
    public void run() {
      if(mProgDlg != null){

        if(mProgDlg.isVisible()) {
          mProgDlg.dismiss();
        }
        //show message
        if(getActivity() != null) {
            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.issue_create_failed), Toast.LENGTH_LONG).show();
        }
        m_progressViewHandler.removeCallbacks(m_progressViewHandlerTask);
      }
    }
  };


  //ui components
  private AppCompatTextView mBooktimeVw;
  private AppCompatTextView mVehicleVw;
  private AppCompatTextView mDistVw;
  private AppCompatTextView mTidVw;
  private AppCompatEditText mCmtVw;
  private TextView mDriverVw;
  private ConstraintLayout mReportCL;
  private AppCompatSpinner mticketSpinner;

  /**
   * required constructor
   */
  public CreateIssuesActivityFragment() {
  }

  /**
   * fragment creator
   *
   * @param tripJson JSON object as string representing the ride/trip
   * @return the fragment
   */
  public static CreateIssuesActivityFragment newInstance(String tripJson) {
    // The trip JSON string goes into the arguments Bundle so that onCreate can read it again when
    // the framework recreates the fragment.
    CreateIssuesActivityFragment fragment = new CreateIssuesActivityFragment();
    Bundle args = new Bundle();
    args.putString(ARG_TRIPJSON, tripJson);
    fragment.setArguments(args);
    return fragment;
  }

  /**
   * lifecycle event - create the object for use
   *
   * @param savedInstanceState bundle if any
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // A missing, empty or unparseable trip string leaves mTrip null. onCreateView then hides every
    // trip detail view, and onSubmit builds a ticket without vehicle, driver or trip data.
    if (getArguments() != null) {
      String tstr = getArguments().getString(ARG_TRIPJSON);
      if (tstr != null && !tstr.isEmpty()) {
        try {
          JSONObject aTripJSON = new JSONObject(tstr);
          mTrip = new TransportRequestItem(aTripJSON);
        } catch (JSONException exc){
          exc.printStackTrace();
        }
      }

    }
  }


  /**
   * lifecycle callback - user interface creation
   *
   * @param inflater layout inflater
   * @param container parent if any
   * @param savedInstanceState bundle if any
   * @return the user interface view
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    View myView = inflater.inflate(R.layout.fragment_issues_create, container, false);

    //ui
    mticketSpinner = myView.findViewById(R.id.tickettypespinner);
    mCmtVw = myView.findViewById(R.id.comment);
    //--


    //read issues from firebase remote config
    SolsaVanApp mApp = (SolsaVanApp) getActivity().getApplication();
    if(mApp != null){
      mFBRemoteCfg = mApp.getConfig();
    }

    // Obtain the FirebaseAnalytics instance.
    mFirebaseAnalytics = FirebaseAnalytics.getInstance(this.getActivity().getApplicationContext());

    // An empty list gives an empty spinner, and onSubmit then rejects every submit because no item
    // is selected.
    List<String> theIssues = new ArrayList<>();
    //read the json array of issues
    String _issues = mFBRemoteCfg.getString("cust_ticket_issues_jsonarr");

    // If one element fails to parse, the error is logged and any issues added before it stay in
    // the list. If the whole string is not an array, the list stays empty.
    try {
      JSONArray theArr = new JSONArray(_issues);
      theIssues = new ArrayList<>();
      for(int idx = 0; idx < theArr.length(); idx++){
        theIssues.add(theArr.getJSONObject(idx).getString("issue"));

      }
    }catch (JSONException jsonexc){
      Log.e(TAG, jsonexc.getMessage());
    }


    //spinner values

    ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(getActivity(),
            android.R.layout.simple_spinner_item,
            theIssues);
    spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    mticketSpinner.setAdapter(spinnerAdapter);


    // The session manager provides the "displayName" and "userid" details that onSubmit and
    // logFBEvent read.
    mSession = new UserSessionManager(getActivity().getApplicationContext(), null, getResources().getInteger(android.R.integer.config_shortAnimTime));
    mProgDlg = new ProgressDialog();

    mReportCL = myView.findViewById(R.id.reportIssueCL);

    mBooktimeVw = myView.findViewById(R.id.tdatevw);
    AppCompatTextView tempView = myView.findViewById(R.id.proceedTV);
    tempView.setText(R.string.action_submit_issue);

    // Formats a 12-hour time with AM/PM, then a bar, then the month abbreviation and day, in the
    // device's default time zone.
    SimpleDateFormat dtsdf = new SimpleDateFormat("hh : mm a | MMM dd");
    dtsdf.setTimeZone(TimeZone.getDefault());

    // Each detail view below is filled when mTrip and that field exist, and is set to GONE
    // otherwise so that no empty row is left in the layout.
    if(mTrip != null && mTrip.scheduleDate() != null) {
      mBooktimeVw.setText(dtsdf.format(mTrip.scheduleDate()));
    } else {
      mBooktimeVw.setVisibility(View.GONE);
    }
    mVehicleVw = myView.findViewById(R.id.vehiclevw);
    if(mTrip != null && mTrip.getRegNo() != null) {
      mVehicleVw.setText(mTrip.getRegNo());
    } else {
      mVehicleVw.setVisibility(View.GONE);
    }
    mDistVw = myView.findViewById(R.id.tdistvw);
    // A distance of 0 is still shown; only negative values hide the view.
    if(mTrip != null && mTrip.actualDistance() >= 0) {
      mDistVw.setText(getString(R.string.est_distance_format, mTrip.actualDistance()));
    } else {
      mDistVw.setVisibility(View.GONE);
    }
    mTidVw = myView.findViewById(R.id.tidvw);
    if(mTrip != null && mTrip.tripId() != null) {
      mTidVw.setText(mTrip.tripId());
    } else {
      mTidVw.setVisibility(View.GONE);
    }


    // The whole report layout acts as the submit button.
    mReportCL.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onSubmit(v);
      }
    });
    return myView;

  }


  /**
   * Validates the spinner choice, builds the Ticket from the session and trip, stores its JSON in
   * mTicket and hands off to sendTicketToServer.
   */
  private void onSubmit(View v) {
    //validations
    if(mticketSpinner.getSelectedItem() == null || mticketSpinner.getSelectedItem().toString().isEmpty()) {
      Toast.makeText(getActivity().getApplicationContext(), getString(R.string.field_issue_missing), Toast.LENGTH_LONG).show();
      return;
    }

    //get current session
    HashMap<String, String> mySession = mSession.getUserDetails();
    //construct the ticket model
    Ticket ticket = new Ticket();

    ticket.setIssue(mticketSpinner.getSelectedItem().toString());
    ticket.setCustomer(mySession.get("displayName"), mySession.get("userid"));
    ticket.setCategory("CUSTOMER");
    ticket.setCreatedByGrp("customer");
    // The comment is added even when the text box is empty.
    ticket.addComment(mySession.get("displayName"), mCmtVw.getText().toString());

    //trip information
    if(mTrip != null) {
      //vehicle
      if(mTrip.getRegNo() != null && !mTrip.getRegNo().isEmpty() && mTrip.vehicleId() != null && !mTrip.vehicleId().isEmpty()) {
        ticket.setVehicle(mTrip.getRegNo(), mTrip.vehicleId());
      }

      //driver
      if(mTrip.getDriverName() != null && mTrip.getDriverid() != null) {
        ticket.setDriver(mTrip.getDriverName(), mTrip.getDriverid());
      }

      //trip
      ticket.setTrip(mTrip.tripId(), mTrip.id());
    }

    mTicket = ticket.getJSON();

    sendTicketToServer();
  }





  /**
   * Starts the create request first and then shows the dialog and arms the timeout. The result
   * arrives later through onTicketCreateCompleted.
   */
  private void sendTicketToServer() {
    if(mTicket == null) return;

    TicketsLoader mLoader = new TicketsLoader(getActivity().getApplicationContext(), mSession, this);
    mLoader.createTicket(mTicket, "customer");

    // Non-cancelable, so the dialog can only be dismissed by onTicketCreateCompleted or by the
    // timeout task.
    mProgDlg.setCancelable(false);
    mProgDlg.show(getActivity().getSupportFragmentManager(), "progress");

    //gives up waiting for the server after 25 seconds.
    m_progressViewHandler = new Handler();
    m_progressViewHandler.postDelayed(m_progressViewHandlerTask, 25000);
  }


  /**
   * Logs a VIEW_ITEM event whose item name is the user's display name followed by "_TICKET".
   */
  private void logFBEvent() {
    HashMap<String, String> mySession = mSession.getUserDetails();
    Bundle bundle = new Bundle();
    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, "TICKET");
    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, mySession.get("displayName") + "_TICKET");
    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "text");
    mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.VIEW_ITEM, bundle);
  }


  /**
   * Returns early when the fragment is not resumed or is detached. In that case the dialog and the
   * posted timeout task are left as they are.
   */
  @Override
  public void onTicketCreateCompleted(boolean status, JSONObject resp) {
  //bail out if the user has gone back.
    if(!this.isResumed() || this.isDetached()) return;

  //remove progress and show message.
    if(m_progressViewHandler != null) {
      // Removing the timeout keeps the failure toast from appearing after this result has been
      // handled.
      m_progressViewHandler.removeCallbacks(m_progressViewHandlerTask);
    }
    if(mProgDlg != null) {
      mProgDlg.dismiss();
    }

    if(status || resp == null) {
      Toast.makeText(getActivity().getApplicationContext(), getString(R.string.issue_create_failed), Toast.LENGTH_LONG).show();
    } else {
      // If the response has no "ticketno", the success message is formatted with an empty ticket
      // number.
      String tixNumber = "";
      try {
        tixNumber = resp.getString("ticketno");
      } catch (JSONException exc) {
        exc.printStackTrace();
      }
      logFBEvent();
      Toast.makeText(getActivity().getApplicationContext(), getString(R.string.issue_register_success, tixNumber), Toast.LENGTH_LONG).show();
      // Finishing the host activity closes the report screen after a successful submit.
      getActivity().finish();
    }

  }

  /**
   * Required by TicketsLoader.TicketsCallbacks; this fragment only creates tickets, so the method
   * is left empty.
   */
  @Override
  public void onTicketsRetrievalCompleted(boolean status, JSONArray respJsonArray) {

  }

}
