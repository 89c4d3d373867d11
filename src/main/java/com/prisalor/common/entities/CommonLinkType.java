/*
 * Link kinds. The only one is a phone number link.
 */
package com.prisalor.common.entities;

public enum CommonLinkType {
    LinkPhoneNumber
}
