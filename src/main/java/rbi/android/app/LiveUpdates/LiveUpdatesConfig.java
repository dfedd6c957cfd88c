/*
 * A plain mutable holder in which each setter stores its value with no checks, so any URL, flag or
 * timeout, including zero or a negative one, is kept as given.
 */
package rbi.android.app.LiveUpdates;

/**
 * Live updates settings. Disabled with no server URL until the plugin config says otherwise;
 * timeouts in milliseconds.
 */
public class LiveUpdatesConfig {
    private String url = "";
    private boolean enabled = false;
    /**
     * 30000 ms, which is 30 seconds.
     */
    private int httpTimeout = 30000;
    /**
     * 10000 ms, which is 10 seconds.
     */
    private int readyTimeout = 10000;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getHttpTimeout() {
        return httpTimeout;
    }

    public void setHttpTimeout(int httpTimeout) {
        this.httpTimeout = httpTimeout;
    }

    public int getReadyTimeout() {
        return readyTimeout;
    }

    public void setReadyTimeout(int readyTimeout) {
        this.readyTimeout = readyTimeout;
    }
}
