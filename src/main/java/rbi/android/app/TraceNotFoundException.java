/*
 * Checked exception with no message; if caught in answer, its rejection code is
 * "TraceNotFoundException".
 */
package rbi.android.app;

public class TraceNotFoundException extends Exception {
}
