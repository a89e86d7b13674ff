/*
 * A mutable record of one past order, read and written through its public fields or its accessors;
 * the payment fields have getters but no setters, so outside code sets them through the fields.
 */
package com.solteno;

import java.util.Date;

public class AppUserOrderHistoryItem {
	public String Street;
	public int Status;
	public Date DispatchAt;
	public double Fare = 0.0;
	public String UnitCode;
	/**
	 * The payment strings start empty rather than null, so their getters return null only if a
	 * caller assigns null to the public field.
	 */
	public String PaymentType = "";
	public String PaymentCardType = "";
	public String PaymentCardMask = "";

	public String getStreet() {
		return Street;
	}
	
	public void setStreet(String street) {
		this.Street = street;
	}
	
	public int getStatus() {
		return Status;
	}
	
	public void setStatus(int status) {
		this.Status = status;
	}
	
	public Date getDispatchAt() {
		return DispatchAt;
	}
	
	public void setDispatchAt(Date dispatchAt) {
		this.DispatchAt = dispatchAt;
	}
	
	public String getPaymentType() {
		return PaymentType;
	}

	public String getPaymentCardType() {
		return PaymentCardType;
	}

	public String getPaymentCardMask() {
		return PaymentCardMask;
	}
}
