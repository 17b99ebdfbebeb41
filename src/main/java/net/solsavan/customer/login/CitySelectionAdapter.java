/*
 * Shows a list of CityView rows, each row's text taking one of two colours depending on whether
 * its city is flagged selected, and hands a tapped row's CityView to the registered
 * CitySelectedCallback. The adapter keeps its own list, filled once from the constructor argument,
 * so later changes to the caller's list do not reach the rows.
 */
package net.solsavan.customer.login;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import net.solsavan.customer.R;

public class CitySelectionAdapter extends RecyclerView.Adapter<CitySelectionAdapter.CityHolder> {
    /**
     * Filled only by the constructor; getItemCount and every binding read this copy.
     */
    private List<CityView> citiesList = new ArrayList<>();
    private Context mActivity;
    private CitySelectedCallback mListener;

    public CitySelectionAdapter(List<CityView> list, Context context) {
        citiesList.addAll(list);
        mActivity = context;
    }

    @NonNull
    @Override
    public CityHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.city_row_item, parent, false);
        CityHolder holder = new CityHolder(view);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull CityHolder holder, final int position) {
        holder.cityNameTV.setText(citiesList.get(position).getCityName());
        // The selected city is drawn in textColor and all others in textColorHint, so a
        // preselected entry stands out.
        if(citiesList.get(position).isSelected())
            holder.cityNameTV.setTextColor(mActivity.getResources().getColor(R.color.textColor));
        else
            holder.cityNameTV.setTextColor(mActivity.getResources().getColor(R.color.textColorHint));
        // A new handler is set on every bind, so a recycled holder reports the city at the
        // position it was last bound to.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onCitySelected(citiesList.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return citiesList.size();
    }

    /**
     * Call this before rows can be tapped, because the click handler calls the stored listener
     * directly.
     */
    public void setCitySelectionListener(CitySelectedCallback listener) {
        mListener = listener;
    }

    public interface CitySelectedCallback {
        void onCitySelected(CityView city);
    }

    class CityHolder extends RecyclerView.ViewHolder {
        private AppCompatTextView cityNameTV;

        public CityHolder(@NonNull View itemView) {
            super(itemView);
            // The city_row_item layout must contain a view with the id cityTV.
            cityNameTV = itemView.findViewById(R.id.cityTV);
        }
    }
}
