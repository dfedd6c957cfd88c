/*
 * Checked exception with no message, fields or constructors of its own.
 */
package rbi.android.app;

public class AttributeNotFoundException extends Exception {
}
