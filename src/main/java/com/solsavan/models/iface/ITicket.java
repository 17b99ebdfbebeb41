/*
 * Read-only view of a ticket; pubcomments returns an array and pubcommentsConcatenated a single
 * String, alongside the raw JSONObject.
 */
package com.solsavan.models.iface;

import java.util.Date;

import org.json.JSONObject;

public interface ITicket {
    String ticketno();
    String customerName();
    Date date();
    String status();
    String issue();
    String resolution();
    JSONObject getJSON();
    String[] pubcomments();
    String pubcommentsConcatenated();
}
