package rbi.android.app;

/**
 * A customer data platform provider plugin, which sets up its SDK when loaded.
 */
public interface ICdpProvider {
    void loadCdp();
}
