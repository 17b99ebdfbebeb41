/*
 * Binds each saved address to a row of the list it backs: the list asks for a count, then a view
 * for each position. A row view is inflated once and its text views are kept in a holder in its
 * tag, so a recycled row is only rebound. A tap goes straight to the host context, which the
 * constructor takes as the listener.
 */
package net.solsavan.customer.uiutils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.solsavan.models.iface.IAddress;

import java.util.List;

import net.solsavan.customer.R;

/**
 * Shows the saved favourite addresses as fav_address_row_item rows. The context must implement
 * PlaceInterface; a tap on a row hands its address to onPlaceClick.
 */
public class FavAddressAdapterv1 extends BaseAdapter {

    private List<IAddress> mAddressList;
    private Context mContext;
    private PlaceInterface mListener;

    public FavAddressAdapterv1(List<IAddress> addressList, Context context) {
        mAddressList = addressList;
        mContext = context;
        // The cast throws ClassCastException here if the context does not implement
        // PlaceInterface, so a wrong host fails before any row is shown.
        mListener = (PlaceInterface) context;
    }

    @Override
    public int getCount() {
        // A null list shows as empty, and the list never asks getItem for a position then.
        return mAddressList != null ? mAddressList.size() : 0;
    }

    @Override
    public IAddress getItem(int position) {
        return mAddressList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow an address if the list changes order.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        FavItemHolder holder;
        // A null convertView means a fresh row; a recycled one carries its holder in its tag, so
        // the lookups run once per row view.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.fav_address_row_item, parent, false);

            holder = new FavItemHolder();
            holder.addrName = convertView.findViewById(R.id.favAddrNameTV);
            holder.address = convertView.findViewById(R.id.favAddrTV);
            holder.mParentLayout = convertView.findViewById(R.id.favAddrRow);
            convertView.setTag(holder);
        } else {
            holder = (FavItemHolder) convertView.getTag();
        }

        // The listener below keeps this final item.
        final IAddress item = getItem(position);
        holder.addrName.setText(item.getAddrName());
        holder.address.setText(item.getAddr());
        // Set again on every bind so a recycled row never reports the item it showed before.
        holder.mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onPlaceClick(item);
            }
        });
        return convertView;
    }

    /**
     * Row views, cached in the row's tag.
     */
    private static class FavItemHolder {

        public AppCompatTextView addrName;
        public AppCompatTextView address;
        public ConstraintLayout mParentLayout;
    }
}
