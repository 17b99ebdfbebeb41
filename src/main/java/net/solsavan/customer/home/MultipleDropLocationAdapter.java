/*
 * Shows each drop point as a row with its address and a delete icon. It keeps the caller's list by
 * reference, so changes the activity makes appear after a notify call. A delete tap is not handled
 * here: the row position goes to the DropLocationCallback, which removes the item and refreshes
 * the list.
 */
package net.solsavan.customer.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.solsavan.customer.R;

public class MultipleDropLocationAdapter extends RecyclerView.Adapter<MultipleDropLocationAdapter.DropLocationHolder> {

    private List<DropLocationAddressObject> dropLocationList;
    /**
     * Set through setDropLocationListener. The activity does this right after constructing the
     * adapter.
     */
    private DropLocationCallback mListener;
    private Context mActivity;

    public interface DropLocationCallback {
        public void removeDropLocation(int position);
    }

    public MultipleDropLocationAdapter(List<DropLocationAddressObject> dropLocationList, Context mActivity) {
        this.dropLocationList = dropLocationList;
        this.mActivity = mActivity;
    }

    @NonNull
    @Override
    public DropLocationHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DropLocationHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.drop_location_item
                , parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DropLocationHolder holder, int position) {

        // The row view id is named for pickup, but here it shows a drop address.
        holder.pickUpLocationTV.setText(dropLocationList.get(position).getAddress());

        holder.deleteDropLocationIV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the position captured at bind time. This stays correct because the
                // activity calls notifyDataSetChanged after each removal, which rebinds every row.
                mListener.removeDropLocation(position);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dropLocationList.size();
    }

    public void setDropLocationListener(DropLocationCallback listener) {
        this.mListener = listener;
    }

    public class DropLocationHolder extends RecyclerView.ViewHolder {
        AppCompatTextView pickUpLocationTV;
        AppCompatImageView deleteDropLocationIV;

        public DropLocationHolder(View view) {
            super(view);

            pickUpLocationTV = view.findViewById(R.id.pickUpLocationTV);
            deleteDropLocationIV = view.findViewById(R.id.deleteDropLocationIV);
        }
    }
}
