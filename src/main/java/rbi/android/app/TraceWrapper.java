/*
 * Wraps a Firebase Trace and allows one start, then one stop, by checking its own Timer fields.
 * Each field is set only after the matching Trace call returns. The duration is computed from
 * these two timers, not read from the Trace.
 */
package rbi.android.app;

import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.util.Clock;
import com.google.firebase.perf.util.Timer;

/**
 * A Firebase trace with its own start and stop times, taken from the given clock.
 */
public class TraceWrapper {
    public Trace trace;
    private final Clock clock;
    private Timer startTime;
    private Timer stopTime;

    public TraceWrapper(Trace trace, Clock clock) {
        this.trace = trace;
        this.clock = clock;
    }

    public void startTraceAndTrack() throws TraceAlreadyStartedException {
        if (startTime != null) {
            throw new TraceAlreadyStartedException();
        }
        // trace.start runs before the time is taken, so if it throws, startTime stays null and a
        // later start is still allowed.
        trace.start();
        startTime = clock.getTime();
    }

    public void stopTraceAndTrack() throws TraceNotStartedException, TraceAlreadyStoppedException {
        if (startTime == null) {
            throw new TraceNotStartedException();
        }
        if (stopTime != null) {
            throw new TraceAlreadyStoppedException();
        }
        // The stop time is recorded only after trace.stop returns, so a throwing stop can be
        // retried.
        trace.stop();
        stopTime = clock.getTime();
    }

    public long getDurationMicroseconds() throws TraceNotStoppedException {
        if (stopTime == null) {
            throw new TraceNotStoppedException();
        }
        // startTime is non-null here, because stopTime is only set after the start check has
        // passed.
        return startTime.getDurationMicros(stopTime);
    }
}
