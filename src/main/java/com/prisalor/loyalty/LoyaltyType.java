/*
 * Kinds of loyalty item (stamp, QR coupon, GPS coupon), each paired with an integer code.
 */
package com.prisalor.loyalty;

public enum LoyaltyType {
	Stamp(0), QRCoupon(1), GPSCoupon(2);
	
	private int value;
	
	private LoyaltyType(int value){
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public boolean compare(int orderNumber) {
		return value == orderNumber;
	}
	
	/**
	 * Finds the type by code and falls back to Stamp when nothing matches.
	 */
	public static LoyaltyType getValue(int orderNumber) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].compare(orderNumber)) {
				return values()[i];
			}
		}
		
		return Stamp;
	}
}
