/*
 * Feeds the place search list with autocomplete predictions from the Places SDK and draws each one
 * as a clickable row. Text sent to the filter from getFilter goes to performFiltering, which
 * stores it in searchKey and calls getAutocompleteNew. getAutocompleteNew blocks on a predictions
 * request and wraps each prediction as a PlaceAutocomplete. publishResults swaps that list into
 * mResultList on the UI thread, and getView draws rows from it, bolding the first match of
 * searchKey in the primary text. A row tap is passed to the PlaceInterface that the constructing
 * Context must implement.
 */
package net.solsavan.customer.uiutils;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.CharacterStyle;
import android.text.style.StyleSpan;
import android.text.style.TextAppearanceSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.AutocompletePrediction;
import com.google.android.libraries.places.api.model.AutocompleteSessionToken;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsRequest;
import com.google.android.libraries.places.api.net.FindAutocompletePredictionsResponse;
import com.google.android.libraries.places.api.net.PlacesClient;
import com.solsavan.models.Position;
import com.solsavan.models.iface.IAddress;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import net.solsavan.customer.R;

/**
 * Holds the current predictions in mResultList rather than in the ArrayAdapter's own storage, so
 * getCount and getItem are overridden to read from that list.
 */
public class PlaceAutocompleteAdapterv1 extends ArrayAdapter<IAddress> implements Filterable {

    private static final String TAG = "PlaceAcompleteAdapter";
    private static final CharacterStyle STYLE_BOLD = new StyleSpan(Typeface.BOLD);
    /**
     * Passed to getPrimaryText and getSecondaryText, which apply it to the matched parts of each
     * prediction's text; it is static, so one span object serves every request.
     */
    private static final CharacterStyle STYLE_NORMAL = new StyleSpan(Typeface.NORMAL);

    private Context mContext;
    private LatLngBounds mBounds;
    /**
     * When non-null it is attached to every predictions request from this adapter, so they share
     * one autocomplete session; null sends requests without a session token.
     */
    private AutocompleteSessionToken mToken;
    /**
     * Rows currently shown; publishResults replaces it as a whole, and nothing adds to it in
     * place.
     */
    private ArrayList<IAddress> mResultList;
    private PlaceInterface mListener;
    /**
     * Last text given to the filter, read by getView to find the part to highlight; it starts
     * empty, so no highlight is drawn before the first query.
     */
    private String searchKey = "";
    private PlacesClient mPlacesClient;

    /**
     * The context must be an Activity that implements PlaceInterface: it is cast to PlaceInterface
     * here and to Activity inside the filter, and either cast throws ClassCastException otherwise.
     * The resource id goes to the superclass, but getView inflates rows from its own fixed layout.
     */
    public PlaceAutocompleteAdapterv1(Context context, int resource, LatLngBounds bounds, AutocompleteSessionToken toke)
    {
        super(context, resource, android.R.id.text1);
        mContext = context;
        mBounds = bounds;
        mToken = toke;
        mResultList = new ArrayList<>();
        mListener = (PlaceInterface)context;
        mPlacesClient = Places.createClient(context);
    }

    public void setBounds(LatLngBounds bounds) {
        mBounds = bounds;
    }

    @Override
    public int getCount()
    {
        // The row count follows mResultList, not the superclass's item storage.
        return mResultList != null ? mResultList.size() : 0;
    }

    @Override
    public IAddress getItem(int position) {
        // A position past the end gives null, and getView then returns the row view without
        // binding it.
        if( position < mResultList.size())
            return mResultList.get(position);
        else
            return null;
    }

    /**
     * A recycled convertView is reused through its PlaceItemHolder tag, so findViewById runs only
     * when a row is first inflated. Every holder field and the click listener are rewritten on
     * each call, because a recycled view still carries the data of the row it showed before.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {

        PlaceItemHolder holder;
        if (convertView == null) {

            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.place_search_new_row_item,parent,false);

            AppCompatTextView addrtext = convertView.findViewById(R.id.address);
            AppCompatTextView secaddrtext = convertView.findViewById(R.id.secaddress);
            ConstraintLayout parentLayout = (ConstraintLayout)convertView.findViewById(R.id.predictedRow);

            holder = new PlaceItemHolder();
            holder.address = addrtext;
            holder.secondaryAddr = secaddrtext;
            holder.mParentLayout = parentLayout;
            convertView.setTag(holder);
        } else {
            holder = (PlaceItemHolder) convertView.getTag();
        }

        final IAddress item = getItem(position);
        if( item == null )
            return convertView;

        // Items come only from getAutocompleteNew, which builds PlaceAutocomplete objects, so this
        // cast matches what the list holds.
        PlaceAutocomplete cvtedObj = (PlaceAutocomplete)item;
        holder.address.setText(cvtedObj.primaryDesc);
        holder.secondaryAddr.setText(cvtedObj.secondaryDesc);
        holder.addressObj = item;
        // The listener captures this call's item, so a tap reports the row as it is bound now, not
        // as it was bound before the view was recycled.
        holder.mParentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               mListener.onPlaceClick(item);
            }
        });

        // Matching ignores case: both strings are lowercased with Locale.US before indexOf.
        // Example: primary text "Station Road" with key "road" gives startPos 8 and endPos 12, so
        // characters 8 to 11 are drawn bold and grey.
        if(searchKey.toString().isEmpty() == false ) {
            int startPos = (cvtedObj.primaryDesc.toString().toLowerCase(Locale.US)).indexOf(searchKey.toString().toLowerCase(Locale.US));
            // This is computed before the -1 check and only means something when a match was
            // found.
            int endPos = startPos + searchKey.toString().length();

            if (startPos != -1) //search key matched a substring in result string.
            {
                // toString drops any spans already on primaryDesc, so only the match span set
                // below is shown.
                Spannable spannable = new SpannableString(cvtedObj.primaryDesc.toString());
                // A single empty state set matches every view state, so the grey applies in any
                // row state.
                ColorStateList greyColorStateList = new ColorStateList(
                        new int[][]{new int[]{}},
                        new int[]{mContext.getResources().getColor(R.color.grey_dark)});

                // A null family, size -1 and null link colour keep the TextView's own values for
                // those attributes; only the style and colour change.
                TextAppearanceSpan font = new TextAppearanceSpan(null, Typeface.BOLD, -1, greyColorStateList, null);
                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing when text is inserted at
                // either edge.
                spannable.setSpan(font, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                holder.address.setText(spannable);
            } else
                holder.address.setText(cvtedObj.primaryDesc);

        } else
            holder.address.setText(cvtedObj.primaryDesc);

        return convertView;
    }

    @Override
    public Filter getFilter() {
        // performFiltering runs on the Filter's background thread and may block there on the
        // network; publishResults is then called on the main thread.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence searchString) {
                // Kept for getView, which highlights this text in the rows this query returns.
                searchKey = searchString.toString();
                final FilterResults results = new FilterResults();
                // Blocks this background thread until the request completes, times out or fails;
                // see getAutocompleteNew.
                final ArrayList<IAddress> resultList = getAutocompleteNew(searchString);

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        results.values = resultList;

                        if (resultList != null)
                            results.count = resultList.size();
                        else
                            results.count = 0;
                    }
                });

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, final FilterResults results) {

                ((Activity)mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A null or empty result keeps the previous mResultList and only
                        // invalidates the list view; a non-empty one replaces the list and redraws
                        // the rows.
                        if (results != null && results.count > 0) {
                            mResultList = (ArrayList<IAddress>)results.values;
                            notifyDataSetChanged();
                        } else {
                            notifyDataSetInvalidated();
                        }
                    }
                });
           }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // A prediction object becomes its full text with no style applied; any other value
                // falls back to the Filter default.
                if (resultValue instanceof AutocompletePrediction) {
                    return ((AutocompletePrediction) resultValue).getFullText(null);
                } else {
                    return super.convertResultToString(resultValue);
                }
            }
        };
    }

    /**
     * Waits synchronously, for up to 60 seconds, on the Places request, so it must run off the
     * main thread, as performFiltering does. It gives an empty list when the wait times out or the
     * task fails, and otherwise one PlaceAutocomplete per prediction, in the order the response
     * lists them.
     */
    private ArrayList<IAddress> getAutocompleteNew(CharSequence constraint)  {
        Log.i(TAG, "Starting autocomplete query for: " + constraint);
        ArrayList<IAddress> resultList = new ArrayList<>();

        FindAutocompletePredictionsRequest.Builder builder;
        // Both branches limit the query to the same country code; they differ only in whether the
        // session token is attached.
        if( mToken != null )
            builder = FindAutocompletePredictionsRequest.builder().
                    setCountry("in").setSessionToken(mToken).setQuery(constraint.toString());
        else
            builder = FindAutocompletePredictionsRequest.builder().
                    setCountry("in").setQuery(constraint.toString());

        FindAutocompletePredictionsRequest request = builder.build();

        // The request starts asynchronously; the returned Task is awaited below.
        Task<FindAutocompletePredictionsResponse> autocompletePredictions = mPlacesClient.findAutocompletePredictions(request);

        try {
            // Await errors are logged, and an unfinished task gives an empty list. A failed task
            // throws again from getResult as RuntimeExecutionException, which is caught below.
            Tasks.await(autocompletePredictions,60, TimeUnit.SECONDS);
        }
        catch (ExecutionException | InterruptedException | TimeoutException e) {
            e.printStackTrace();
            if (!autocompletePredictions.isComplete())
                return resultList;
        }

        try {
            FindAutocompletePredictionsResponse predictions = autocompletePredictions.getResult();
            Log.i(TAG, "Query completed. Received " + predictions.getAutocompletePredictions().size() + " predictions.");
            AutocompletePrediction prediction;
            for (AutocompletePrediction p : predictions.getAutocompletePredictions()) {
                prediction = p;
                // Only the place id and the primary and secondary text are kept; the wrapper holds
                // no coordinates.
                resultList.add(new PlaceAutocomplete(prediction.getPlaceId(),
                        prediction.getPrimaryText(STYLE_NORMAL),
                        prediction.getSecondaryText(STYLE_NORMAL)));
            }
        } catch( RuntimeExecutionException rte )
        {
            Toast.makeText(getContext(), "Error getting address options: " + rte.toString(), Toast.LENGTH_SHORT).show();
            Log.e(TAG, "Error getting autocomplete prediction API call", rte);
        }

        return resultList;
    }

    /**
     * Stored as the row view's tag, so getView can rebind a recycled row without looking its views
     * up again.
     */
    private static class PlaceItemHolder {

        public AppCompatTextView address;
        public AppCompatTextView secondaryAddr;
        public ConstraintLayout mParentLayout;
        public IAddress addressObj;
    }

    /**
     * Adapts one prediction to IAddress. It has no location, contact or name, so those getters
     * return null and both flags are false. The landmark is the primary text, and the address
     * joins primary and secondary text with a comma: "Main Street" and "City" give "Main
     * Street,City".
     */
    public class PlaceAutocomplete implements IAddress {

        public CharSequence placeId;
        public CharSequence primaryDesc;
        public CharSequence secondaryDesc;

        PlaceAutocomplete(CharSequence placeId, CharSequence primaryDesc, CharSequence secondaryDesc) {
            this.placeId = placeId;
            this.primaryDesc = primaryDesc;
            this.secondaryDesc = secondaryDesc;
        }

        @Override
        public String toString() {
            return primaryDesc.toString() + "," + secondaryDesc.toString();
        }

        public String getPlaceId() { return placeId.toString(); }
        @Override
        public boolean getIsPickup() {
            return false;
        }

        @Override
        public Position getLoc() {
            // PlaceSearchActivity.onPlaceClick takes this null location as the sign of a
            // prediction and returns the place id and landmark instead of coordinates.
            return null;
        }

        @Override
        public String getLandmark() {
            return primaryDesc.toString();
        }

        @Override
        public String getAddrContact() {
            return null;
        }

        @Override
        public String getAddrName() {
            return null;
        }

        @Override
        public boolean getIsFav() {
            return false;
        }

        @Override
        public String getAddr() {
            return primaryDesc.toString() + "," + secondaryDesc.toString();
        }
    }

}
