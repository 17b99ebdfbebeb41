/*
 * Accessors for a dated message with a title and msg text.
 */
package com.solsavan.models.iface;

import java.util.Date;

public interface IMessage {
    Date date();
    String title();
    String msg();
}
