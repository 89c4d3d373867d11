/*
 * Empty interface that declares no constants or methods.
 */
package com.prisalor.parser;

public interface ParserConstants {
}
