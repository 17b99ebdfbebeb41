/*
 * Supplies a wallet history list with rows inflated from the wallet_history_item layout. The row
 * count is fixed at three, and binding changes nothing, so each position shows the layout's own
 * static content.
 */
package net.solsavan.customer.easycash;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import net.solsavan.customer.R;

public class WalletHistoryAdapter extends RecyclerView.Adapter<WalletHistoryAdapter.WalletItemHolder> {






    @NonNull
    @Override
    public WalletItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent only supplies
        // the layout params.
        return new WalletItemHolder( LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_history_item, parent,false) );
    }




    @Override
    public int getItemCount() {
        return 3;
    }

    @Override
    public void onBindViewHolder(@NonNull WalletItemHolder holder, int position) {



    }


    class WalletItemHolder extends RecyclerView.ViewHolder{


        public WalletItemHolder(View view) {
            super(view);
        }

    }

}
