package com.solsavan.tedataservices.AsyncTasks.models;

import java.util.List;

/**
 * The geocoding reply as Gson maps it: results with their formatted address and location.
 */
public class GeocodeResponse {

    public String status;
    public List<Result> results;

    public static class Result {
        public String formatted_address;
        public String place_id;
        public Geometry geometry;
    }

    public static class Geometry {
        public Location location;
    }

    public static class Location {
        public double lat;
        public double lng;
    }
}
