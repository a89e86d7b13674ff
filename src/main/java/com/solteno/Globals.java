/*
 * Shared constants: keys for intent extras, numbered request codes, and values for login and
 * registration states.
 */
package com.solteno;

public class Globals {
	public static final String EXTRA_CONNECTION_STATE = "com.solteno.CONNECTION_STATE";
	public static final String EXTRA_LOCATION = "com.solteno.LOCATION";

	/**
	 * The request codes run from 0 to 18 and no two share a value, so each one names a single
	 * request.
	 */
	public static final int REQUEST_BOOK = 1;
	public static final int REQUEST_LOGIN = 0;
	public static final int REQUEST_BOOK_FINISHED = 3;
	public static final int REQUEST_REGISTER = 2;
	public static final int REQUEST_LOGOFF = 4;
	public static final int REQUEST_RATING = 5;
	public static final int REQUEST_SEARCH = 6;
	public static final int REQUEST_MESSAGING = 7;
	public static final int REQUEST_ORDER_HISTORY = 8;
	public static final int REQUEST_FORGOT_PASSWORD = 9;
	public static final int REQUEST_RESEND_PASSWORD = 10;
	public static final int REQUEST_ADMIN_ACTIVE_VEHICLES = 11;
	public static final int REQUEST_CREDIT_CARD_SETTINGS = 12;
	public static final int REQUEST_CREDIT_CARD_PAYMENT = 13;
	public static final int REQUEST_GPS = 14;
	public static final int REQUEST_WAITING_TARGETS = 15;
	public static final int REQUEST_MY_LOCATIONS = 16;
	public static final int REQUEST_PAY_WITH_TAXI_BLOCK = 17;
	public static final int REQUEST_ADD_MONRI_PAYMENT_CARD = 18;
	
	/**
	 * The state values skip 1 and reuse numbers taken by request codes, so compare a value only
	 * against constants of its own group.
	 */
	public static final int BOOK_ACTIVE = 3;
	public static final int NOT_LOGGED_IN = 0;
	public static final int NOT_VERIFIED = 2;
	public static final int REGISTER_LATER = 4;
	public static final int REGISTERED = 5;
}
