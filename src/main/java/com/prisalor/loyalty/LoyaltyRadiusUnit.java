/*
 * Units for a loyalty radius, each tied to an integer code for storage or transfer.
 */
package com.prisalor.loyalty;

public enum LoyaltyRadiusUnit {
	Kilometer(0), Mile(1);
	
	private int value;
	
	private LoyaltyRadiusUnit(int value){
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public boolean compare(int orderNumber) {
		return value == orderNumber;
	}
	
	/**
	 * Returns the unit with the matching code; any unmatched code gives Kilometer.
	 */
	public static LoyaltyRadiusUnit getValue(int orderNumber) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].compare(orderNumber)) {
				return values()[i];
			}
		}
		
		return Kilometer;
	}
}
