/*
 * Shows one row per receiver drop address: its address text, the receiver contact or a
 * placeholder, and a button that switches between Add and Remove. The adapter makes no edits
 * itself; taps go to the AddAddressCallback given through setAddressListener. The list it shows is
 * the one the activity edits, so changes appear once the activity calls notifyDataSetChanged.
 */
package net.solsavan.customer.home;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import net.solsavan.customer.R;

public class ReceiverAddressAdapter extends RecyclerView.Adapter<ReceiverAddressAdapter.AddressHolder> {

    private List<ReceiverAddressObject> addressList;
    private Context mActivity;
    private AddAddressCallback mListener;

    /**
     * Both methods receive the position the row had at its last bind.
     */
    public interface AddAddressCallback {
        void onAddressAdded(int position);

        void onAddressRemove(int position);
    }

    public ReceiverAddressAdapter(List<ReceiverAddressObject> addressList, Context activity) {
        this.addressList = addressList;
        mActivity = activity;
    }

    @NonNull
    @Override
    public AddressHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new AddressHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.receiver_address_row_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull AddressHolder holder, int position) {
        ReceiverAddressObject receiverAddressObject = addressList.get(position);

        holder.dropLocationTV.setText(receiverAddressObject.getAutocompaddr());

        holder.alternateNumberAddBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The button's own label picks the action, and that label is set below from the
                // row's contact. A row with a non-empty contact therefore reports onAddressRemove,
                // and an empty or null one reports onAddressAdded.
                if (holder.alternateNumberAddBtn.getText().toString().equalsIgnoreCase("Add")) {
                    mListener.onAddressAdded(position);
                } else {
                    mListener.onAddressRemove(position);
                }
            }
        });

        // Null and empty contacts are handled alike, showing the placeholder text and the Add
        // label.
        if (receiverAddressObject.getDropcontact() != null && !receiverAddressObject.getDropcontact().isEmpty()) {
            holder.receiverContactAddressTV.setText(receiverAddressObject.getDropcontact());
            holder.alternateNumberAddBtn.setText("Remove");
        } else {
            holder.receiverContactAddressTV.setText("Receiver Contact");
            holder.alternateNumberAddBtn.setText("Add");
        }
    }

    @Override
    public int getItemCount() {
        return addressList.size();
    }

    class AddressHolder extends RecyclerView.ViewHolder {
        AppCompatTextView dropLocationTV, receiverContactAddressTV;
        AppCompatButton alternateNumberAddBtn;

        public AddressHolder(View itemView) {
            super(itemView);
            dropLocationTV = itemView.findViewById(R.id.dropLocationTV);
            receiverContactAddressTV = itemView.findViewById(R.id.receiverContactAddressTV);
            alternateNumberAddBtn = itemView.findViewById(R.id.alternateNumberAddBtn);
        }
    }

    public void setAddressListener(AddAddressCallback listener) {
        this.mListener = listener;
    }
}
