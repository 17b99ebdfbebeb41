/*
 * Stand-in for the Places SDK's prediction (see Places): a place id with its name as primary
 * text and its address as secondary text.
 */
package com.google.android.libraries.places.api.model;

import android.text.SpannableString;
import android.text.style.CharacterStyle;

public class AutocompletePrediction {

    private final String mPlaceId;
    private final String mPrimary;
    private final String mSecondary;

    public AutocompletePrediction(String placeId, String primary, String secondary) {
        mPlaceId = placeId;
        mPrimary = primary;
        mSecondary = secondary;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    public SpannableString getPrimaryText(CharacterStyle style) {
        return new SpannableString(mPrimary);
    }

    public SpannableString getSecondaryText(CharacterStyle style) {
        return new SpannableString(mSecondary);
    }

    public SpannableString getFullText(CharacterStyle style) {
        return new SpannableString(mPrimary + ", " + mSecondary);
    }
}
