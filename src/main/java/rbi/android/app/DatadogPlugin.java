/*
 * Starts Datadog crash reporting and logging from the plugin config and lets the web layer change
 * tracking consent. load initialises only when "enabled" is true. initializeDatadog then applies
 * the consent string that setTrackingConsent last saved in the activity's private preferences, or
 * "pending" if none was saved, so a choice carries over to the next start. Brand and country from
 * the config are kept in static fields and read through the static getters.
 */
package rbi.android.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.datadog.android.Datadog;
import com.datadog.android.DatadogSite;
import com.datadog.android.core.configuration.Configuration;
import com.datadog.android.log.Logs;
import com.datadog.android.log.LogsConfiguration;
import com.datadog.android.privacy.TrackingConsent;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginConfig;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;

@CapacitorPlugin(name = "DatadogPlugin")
public class DatadogPlugin extends Plugin {
  private static final String TAG = "RbiDatadogPlugin";
  private static final String DD_CONSENT_KEY = "DatadogTrackingConsent";

  private PluginConfig config;
  /**
   * Static, so they are shared by all instances. They stay "" until initializeDatadog runs, and
   * also when the config lacks the keys.
   */
  private static String brand = "";
  private static String country = "";

  public static String getBrand() {
    return brand;
  }

  public static String getCountry() {
    return country;
  }

  public void load() {
    this.config = getConfig();
    String message = String.format("Using following config %s", config.getConfigJSON().toString());
    Log.d(TAG, message);

    Boolean shouldInitialise = this.config.getBoolean("enabled", false);
    // getBoolean returns a Boolean that defaults to false when "enabled" is missing.
    if (shouldInitialise == true) {
      this.initializeDatadog();
    }
  }

  @PluginMethod
  public void setTrackingConsent(PluginCall call) {
    Activity activity = getActivity();
    // Preferences from getPreferences belong to this activity, and initializeDatadog reads the
    // same store for the saved consent.
    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
    SharedPreferences.Editor editor = prefs.edit();

    String trackingConsent = call.getString("trackingConsent", "");
    if (trackingConsent == null) {
      call.reject("trackingConsent cannot be null");
      return;
    }
    // Unknown strings map to PENDING, yet the raw string is what gets saved; "maybe" is stored
    // as-is and maps to PENDING again at the next start.
    TrackingConsent datadogTrackingConsent = getTrackingConsent(trackingConsent);

    if (datadogTrackingConsent != null) {
      Datadog.setTrackingConsent(datadogTrackingConsent);
      editor.putString(DD_CONSENT_KEY, trackingConsent);
      editor.apply();
    }
    call.resolve();
  }

  private void initializeDatadog() {
    Activity activity = getActivity();
    SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
    String consent = prefs.getString(DD_CONSENT_KEY, "pending");

    String variant = BuildConfig.FLAVOR;
    // A missing or unrecognised log level falls back to Log.ERROR.
    int verbosity = getLogLevel(this.config.getString("logLevel", ""));

    // The client token comes from config, env defaults to "dev", the build flavor is passed as the
    // variant, and the site is fixed to EU1.
    Configuration configuration = new Configuration.Builder(
        this.config.getString("androidClientToken"),
        this.config.getString("env", "dev"),
        variant)
        .setCrashReportsEnabled(true)
        .useSite(DatadogSite.EU1)
        .build();

    // extract attributes set during build
    brand = this.config.getString("brand", "");
    country = this.config.getString("country", "");
    TrackingConsent trackingConsent = getTrackingConsent(consent);

    // Datadog starts with the consent saved from an earlier session.
    Datadog.initialize(getContext(), configuration, trackingConsent);
    
    // here we define a blank logging config
    // we are initialising the Logs module only here 
    LogsConfiguration logsConfig = new LogsConfiguration.Builder().build();
    Logs.enable(logsConfig);

    Datadog.setVerbosity(verbosity);

    // Set user info if available
    brand = this.config.getString("brand", "");
    country = this.config.getString("country", "");
    
    // Extra user info is attached only when both brand and country are non-empty, as user
    // properties alone (no user id, name or email).
    if (!brand.isEmpty() && !country.isEmpty()) {
      HashMap<String, Object> extraInfo = new HashMap<>();
      extraInfo.put("brand", brand);
      extraInfo.put("country", country);
      Datadog.addUserProperties(extraInfo);
    }
    
    Log.d(TAG, "Datadog initialized with crash reporting only");
  }

  /**
   * Matching is case-sensitive: "Granted" is not "granted" and yields PENDING.
   */
  private TrackingConsent getTrackingConsent(String consent) {
    if (consent.equals("granted")) {
      return TrackingConsent.GRANTED;
    }
    if (consent.equals("notGranted")) {
      return TrackingConsent.NOT_GRANTED;
    }
    if (consent.equals("pending")) {
      return TrackingConsent.PENDING;
    }
    return TrackingConsent.PENDING;
  }

  /**
   * Matching ignores case, so "DEBUG" and "debug" both give Log.DEBUG.
   */
  private int getLogLevel(String logLevel) {
    if (logLevel.equalsIgnoreCase("verbose")) {
      return Log.VERBOSE;
    }
    if (logLevel.equalsIgnoreCase("debug")) {
      return Log.DEBUG;
    }
    if (logLevel.equalsIgnoreCase("info")) {
      return Log.INFO;
    }
    if (logLevel.equalsIgnoreCase("warn")) {
      return Log.WARN;
    }
    if (logLevel.equalsIgnoreCase("error")) {
      return Log.ERROR;
    }
    return Log.ERROR;
  }
}
