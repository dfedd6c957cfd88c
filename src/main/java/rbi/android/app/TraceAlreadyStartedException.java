/*
 * Thrown by TraceWrapper.startTraceAndTrack when the trace already has a start time.
 */
package rbi.android.app;

public class TraceAlreadyStartedException extends Exception {
}
