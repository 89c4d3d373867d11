/*
 * Maps social profile fields to fixed int codes and back. The int lookup scans all constants and
 * falls back to BZSocialFieldID for an unknown code.
 */
package com.prisalor.common.social;

public enum BZSocialFieldType {
	BZSocialFieldID (0),
	BZSocialFieldName (1),
	BZSocialFieldEmail (2),
	BZSocialFieldAvatar (3);

    private int value;

    BZSocialFieldType(int newValue) {
        value = newValue;
    }
    
    public int getValue() { return value; }
    
    public boolean compare(int newValue) {
    	return this.value == newValue;
    }
    
    public static BZSocialFieldType getValue(int newValue) {
    	BZSocialFieldType[] values = BZSocialFieldType.values();
    	for (int i = 0; i < values.length; i++) {
    		if (values[i].compare(newValue)) {
    			return values[i];
    		}		
    	}
     	
    	// getValue(7) therefore returns the same constant as getValue(0).
    	return BZSocialFieldID;
    } 
}
