/*
 * Maps a loyalty item's expiry state (valid, expired, not ready) to and from a stored integer
 * code.
 */
package com.prisalor.loyalty;

public enum LoyaltyExpirationType {
	LoyaltyValid(0), LoyaltyExpired(1), LoyaltyNotReady(2);
	
	private int value;
	
	private LoyaltyExpirationType(int value){
		this.value = value;
	}
	
	public int getValue() {
		return value;
	}
	
	public boolean compare(int orderNumber) {
		return value == orderNumber;
	}
	
	/**
	 * Returns the constant whose code matches. Unknown codes fall back to LoyaltyValid.
	 */
	public static LoyaltyExpirationType getValue(int orderNumber) {
		for (int i = 0; i < values().length; i++) {
			if (values()[i].compare(orderNumber)) {
				return values()[i];
			}
		}
		
		return LoyaltyValid;
	}
}
