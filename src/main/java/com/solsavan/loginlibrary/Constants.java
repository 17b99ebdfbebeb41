package com.solsavan.loginlibrary;

/**
 * Holds only static constants shared by the login library.
 */
public class Constants {
    /**
     * The Firebase project number
     */
    public static final String SENDER_ID = "YOUR_FCM_SENDER_ID";



}
