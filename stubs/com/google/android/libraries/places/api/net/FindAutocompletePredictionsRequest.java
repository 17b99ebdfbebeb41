/*
 * Stand-in for the Places SDK's prediction request (see Places).
 */
package com.google.android.libraries.places.api.net;

import com.google.android.libraries.places.api.model.AutocompleteSessionToken;

public class FindAutocompletePredictionsRequest {

    private final String mQuery;
    private final String mCountry;

    private FindAutocompletePredictionsRequest(Builder b) {
        mQuery = b.mQuery;
        mCountry = b.mCountry;
    }

    public static Builder builder() {
        return new Builder();
    }

    public String getQuery() {
        return mQuery;
    }

    public String getCountry() {
        return mCountry;
    }

    public static class Builder {
        private String mQuery = "";
        private String mCountry;

        public Builder setQuery(String query) {
            mQuery = query;
            return this;
        }

        public Builder setCountry(String country) {
            mCountry = country;
            return this;
        }

        /**
         * The token is dropped here, unlike the SDK, which keeps it in the request for
         * getSessionToken.
         */
        public Builder setSessionToken(AutocompleteSessionToken token) {
            return this;
        }

        public FindAutocompletePredictionsRequest build() {
            return new FindAutocompletePredictionsRequest(this);
        }
    }
}
