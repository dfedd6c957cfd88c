/*
 * Keeps Firebase Performance traces by name so separate calls can start, annotate, measure and
 * stop them, and reports each stopped trace's duration to mParticle. All methods share the traces
 * map, so a name must be started before attribute, metric or stop calls can find it. stopTrace and
 * cancelTrace remove the entry, which lets the same name be started again. Collection on or off is
 * a single global setting on the Firebase instance.
 */
package rbi.android.app;

import android.util.Log;

import com.google.firebase.perf.metrics.Trace;
import com.google.firebase.perf.util.Clock;
import com.mparticle.MPEvent;
import com.mparticle.MParticle;

import java.util.HashMap;
import java.util.Map;

public class FirebasePerformance {
  // Constants
  private static final String TAG = "FirebasePerformance";
  private static final String MPARTICLE_EVENT_NAME = "Firebase Performance Trace";
  
  /**
   * Maps each trace name to the wrapper for its live trace. An entry exists only between a
   * successful start and a stop or cancel.
   */
  private HashMap<String, TraceWrapper> traces;
  
  public FirebasePerformance() {
    this.traces = new HashMap<String, TraceWrapper>();
  }
  
  /**
   * Starting a name that is already in the map replaces its entry, and the earlier wrapper can no
   * longer be reached through this class.
   */
  public void startTrace(String traceName) throws TraceAlreadyStartedException {
    Trace newTrace = this.getFirebasePerformanceInstance().newTrace(traceName);
    TraceWrapper traceWrapper = new TraceWrapper(newTrace, new Clock());
    traceWrapper.startTraceAndTrack();
    Log.d(TAG, String.format("Started Trace: %s", traceName));
    // The entry is stored only after the start succeeds, so a start that throws leaves nothing
    // behind.
    this.traces.put(traceName, traceWrapper);
  }
  
  public void stopTrace(String traceName) throws TraceNotFoundException, TraceNotStartedException, TraceAlreadyStoppedException {
    TraceWrapper traceWrapper = this.traces.get(traceName);
    if (traceWrapper == null) {
      throw new TraceNotFoundException();
    }
    
    // If stopping throws, the entry stays in the map and nothing is reported to mParticle.
    traceWrapper.stopTraceAndTrack();
    this.logPerformanceTraceToMParticle(traceName, traceWrapper);
    Log.d(TAG, String.format("Stopped Trace: %s", traceName));
    // Removed only after reporting, since the report needs the wrapper's duration.
    this.traces.remove(traceName);
  }
  
  public boolean cancelTrace(String traceName) {
    TraceWrapper traceWrapper = this.traces.get(traceName);
    // Only removes the trace locally.
    if (traceWrapper != null) {
      Log.d(TAG, String.format("Cancelled Trace: %s", traceName));
      this.traces.remove(traceName);
      return true;
    }
    return false;
  }
  
  public void setTraceAttribute(String traceName, String attribute, String value) throws TraceNotFoundException {
    TraceWrapper traceWrapper = this.traces.get(traceName);
    // A wrapper whose trace is null counts as not found.
    if (traceWrapper == null || traceWrapper.trace == null) {
      throw new TraceNotFoundException();
    }
    
    traceWrapper.trace.putAttribute(attribute, value);
  }
  
  public String getTraceAttribute(String traceName, String attribute) throws TraceNotFoundException, AttributeNotFoundException {
    TraceWrapper traceWrapper = this.traces.get(traceName);
    if (traceWrapper == null || traceWrapper.trace == null) {
      throw new TraceNotFoundException();
    }
    String traceAttribute = traceWrapper.trace.getAttribute(attribute);
    // A missing attribute throws rather than returning null.
    if (traceAttribute == null) {
      throw new AttributeNotFoundException();
    }
    
    return traceAttribute;
  }
  
  public void removeTraceAttribute(String traceName, String attribute) throws TraceNotFoundException {
    TraceWrapper traceWrapper = this.traces.get(traceName);
    if (traceWrapper == null || traceWrapper.trace == null) {
      throw new TraceNotFoundException();
    }
    
    traceWrapper.trace.removeAttribute(attribute);
  }
  
  public void incrementMetric(String traceName, String metricName, Integer delta) throws TraceNotFoundException {
    TraceWrapper traceWrapper = this.traces.get(traceName);
    if (traceWrapper == null || traceWrapper.trace == null) {
      throw new TraceNotFoundException();
    }
    
    // The delta is unboxed, so a null delta throws a NullPointerException.
    traceWrapper.trace.incrementMetric(metricName, delta.intValue());
  }
  
  /**
   * Returns null for an unknown name instead of throwing.
   */
  public Trace getTraceByName(String traceName) {
    if (this.traces.containsKey(traceName)) {
      TraceWrapper traceWrapper = this.traces.get(traceName);
      return traceWrapper.trace;
    }
    
    return null;
  }
  
  public void setPerformanceCollectionEnabled(Boolean enabled) {
    this.getFirebasePerformanceInstance().setPerformanceCollectionEnabled(enabled);
  }
  
  public Boolean isPerformanceCollectionEnabled() {
    return this.getFirebasePerformanceInstance().isPerformanceCollectionEnabled();
  }
  
  private com.google.firebase.perf.FirebasePerformance getFirebasePerformanceInstance() {
    return com.google.firebase.perf.FirebasePerformance.getInstance();
  }
  
  private void logPerformanceTraceToMParticle(String traceName, TraceWrapper traceWrapper) {
    try {
      // build custom attributes
      Map<String, String> customAttributes = new HashMap<>();
      customAttributes.put("Trace Name", traceName);
      // The duration is in microseconds, and the unit is part of the key name.
      customAttributes.put("Duration (\u03bcs)", Long.toString(traceWrapper.getDurationMicroseconds()));
      customAttributes.put("App Version", BuildConfig.VERSION_NAME);
      customAttributes.put("Version Number", String.valueOf(BuildConfig.VERSION_CODE));
      
      // build mParticle event
      MPEvent event = new MPEvent.Builder(MPARTICLE_EVENT_NAME, MParticle.EventType.Other)
        .customAttributes(customAttributes)
        .build();
      
      // log mParticle event
      MParticle.getInstance().logEvent(event);
    } catch (TraceNotStoppedException e) {
      Log.e(TAG, "Trace was not stopped but trying to get the duration");
    }
  }
}
