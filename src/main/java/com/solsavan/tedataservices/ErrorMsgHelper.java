/*
 * Turns failed server requests into app errors in two ways. getAppErrorCode and trimMessage read
 * fields from a JSON error body. handleAndReturnError classifies a Volley error, shows a long
 * toast through displayMessage, and returns one of the five String codes. All methods are static
 * and keep no state.
 */
package com.solsavan.tedataservices;

import android.content.Context;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides utility methods for error messages
 */

public class ErrorMsgHelper {
    /**
     * String codes returned by handleAndReturnError; they are separate from
     * Constants.RequestError, whose network value is named NETWORK_ISSUES.
     */
    public static final String NETWORK_ERROR = "NETWORK_ERROR";
    public static final String CONNECTION_ERROR = "CONNECTION_ERROR";
    public static final String AUTH_ERROR = "AUTH_ERROR";
    public static final String SERVER_ERROR = "SERVER_ERROR";
    public static final String PARSE_ERROR = "PARSE_ERROR";

    public static Constants.RequestError getAppErrorCode(@NonNull String response){
        JSONObject jresult = null;
        int code;
        Constants.RequestError error = Constants.RequestError.BAD_REQUEST;
        try {
            jresult = new JSONObject(response);
            // A missing or non-numeric code becomes -1, so the result stays BAD_REQUEST;
            // {"code":102} gives APP_UPGRADE, and text that is not JSON also gives BAD_REQUEST
            // after the stack trace is printed.
            code = jresult.optInt("code", -1);
            if (code == 101)
                error = Constants.RequestError.INVALID_OTP;
            if (code == 102)
                error = Constants.RequestError.APP_UPGRADE;
        } catch (JSONException e){
            e.printStackTrace();
        }
        return error;
    }

    @Nullable
    public static String trimMessage(@NonNull String json, @NonNull String key){
        String trimmedString = null;

        try{
            JSONObject obj = new JSONObject(json);
            // getString throws when the key is absent, so a missing key and an unparsable body
            // both return null; {"message":"Bad OTP"} with key message gives "Bad OTP".
            trimmedString = obj.getString(key);
        } catch(JSONException e){
            e.printStackTrace();
            return null;
        }

        return trimmedString;
    }

    /**
     * Every matched branch of handleAndReturnError shows its text through this, so context must be
     * non-null there.
     */
    public static void displayMessage(Context context, String message){
        Toast.makeText(context, message,Toast.LENGTH_LONG).show();
    }

    /**
     * Order matters: Volley's NoConnectionError extends NetworkError, so it is tested first and
     * maps to CONNECTION_ERROR, as timeouts do. Any other VolleyError subtype, or null, shows no
     * toast and returns null.
     */
    public static String handleAndReturnError(VolleyError error, Context context){
        String errorMsg = null;
        if (error instanceof TimeoutError) {
            displayMessage(context, context.getString(R.string.no_internet_msg));
            errorMsg = CONNECTION_ERROR;
        } else if (error instanceof NoConnectionError){
            displayMessage(context, context.getString(R.string.no_internet_msg));
            errorMsg = CONNECTION_ERROR;
        } else if (error instanceof AuthFailureError) {
            displayMessage(context, context.getString(R.string.auth_error_msg));
            errorMsg = AUTH_ERROR;
        } else if (error instanceof ServerError) {
            displayMessage(context, context.getString(R.string.server_error_msg));
            errorMsg = SERVER_ERROR;
        } else if (error instanceof NetworkError) {
            displayMessage(context, context.getString(R.string.network_error_msg));
            errorMsg = NETWORK_ERROR;
        } else if (error instanceof ParseError) {
            displayMessage(context, context.getString(R.string.parse_error_msg));
            errorMsg = PARSE_ERROR;
        }
        return errorMsg;
    }
}
