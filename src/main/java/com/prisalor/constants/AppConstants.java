/*
 * Declares no constants or methods; implementing it adds nothing.
 */
package com.prisalor.constants;

public interface AppConstants {
}
