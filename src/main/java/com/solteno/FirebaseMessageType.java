/*
 * Constants in two groups: int codes for three activities, and each message-type string paired
 * with its own int code. Both groups use the values 0 to 2, so an int alone does not tell which
 * group it belongs to.
 */
package com.solteno;

public class FirebaseMessageType {
	public static final int MAIN_ACTIVITY = 0;
	public static final int WAITING_TARGET_ACTIVITY = 1;
	public static final int MESSAGING_ACTIVITY = 2;
	
	public static final String MESSAGE_TO_CUSTOMER = "MESSAGE_TO_CUSTOMER";
	public static final int MESSAGE_TO_CUSTOMER_CODE = 0;
	
	public static final String NEW_WAITING_TARGET = "NEW_WAITING_TARGET";
	public static final int NEW_WAITING_TARGET_CODE = 1;
	
	public static final String VEHICLE_ARRIVED = "VEHICLE_ARRIVED";
	public static final int VEHICLE_ARRIVED_CODE = 2;

}
