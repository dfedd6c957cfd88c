/*
 * Thrown by TraceWrapper.stopTraceAndTrack when the trace already has a stop time.
 */
package rbi.android.app;

public class TraceAlreadyStoppedException extends Exception {
}
