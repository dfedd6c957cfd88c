/*
 * Thrown by TraceWrapper.stopTraceAndTrack when stop comes before any start.
 */
package rbi.android.app;

public class TraceNotStartedException extends Exception {
}
