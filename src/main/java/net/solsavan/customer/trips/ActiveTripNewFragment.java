/*
 * Shows the active-trip list and sends its row actions to other screens. onCreateView inflates the
 * layout and finds the RecyclerView. onActivityCreated then builds the adapter, gives the list a
 * vertical LinearLayoutManager and registers a callback that opens ReportIssueActivity or
 * TripDetailsActivity.
 */
package net.solsavan.customer.trips;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import net.solsavan.customer.R;

public class ActiveTripNewFragment extends Fragment {


    private RecyclerView activeTripsRV;
    private ActiveTripNewAdapter adapter;

    public ActiveTripNewFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_active_trip_new, container, false);

        // Kept in a field because initLiveRV runs in a later lifecycle step and needs it.
        activeTripsRV=view.findViewById(R.id.activeTripsRV);


        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so activeTripsRV is already set when the list is configured
        // here.
        initLiveRV();
    }

    private void initLiveRV() {
        adapter=new ActiveTripNewAdapter();
        activeTripsRV.setLayoutManager(new LinearLayoutManager(getActivity()));
        activeTripsRV.setAdapter(adapter);
        // Registered in the same call as setAdapter, before control returns to the framework, so a
        // tap cannot reach the adapter while its listener is still unset.
        adapter.setActiveTripCallbackListener(new ActiveTripNewAdapter.ActiveTripCallback() {
            @Override
            public void onCancelTrip() {
            }

            @Override
            public void onReportTrip() {
                // getActivity() supplies the Context for the explicit Intent.
                startActivity(new Intent(getActivity(), ReportIssueActivity.class));
            }

            @Override
            public void onTripDetailsCallback() {
                startActivity(new Intent(getActivity(), TripDetailsActivity.class));
            }
        });
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

}
