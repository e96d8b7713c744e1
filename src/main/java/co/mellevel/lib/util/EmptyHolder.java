/*
 * Declares a class with no fields, methods or state of its own.
 */
package co.mellevel.lib.util;

public class EmptyHolder {
}
