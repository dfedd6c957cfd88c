/*
 * Thrown by TraceWrapper.getDurationMicroseconds while the trace has no stop time.
 */
package rbi.android.app;

public class TraceNotStoppedException extends Exception {
}
