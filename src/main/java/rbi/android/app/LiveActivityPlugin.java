/*
 * Exposes Android Live Updates for order tracking as a Capacitor plugin. load takes the shared
 * LiveUpdateNotificationManager. startActivity checks the OS level and the order fields, turns the
 * optional contentMessages object into a string map, and asks the manager to start or update the
 * notification. updateLanguage passes new messages and a text direction to the manager. Both
 * plugin methods reject on API levels below 36.
 */
package rbi.android.app;

import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import rbi.android.app.LiveUpdatesNotifications.LiveUpdateManagerProvider;
import rbi.android.app.LiveUpdatesNotifications.LiveUpdateNotificationManager;

@CapacitorPlugin(name = "LiveActivityPlugin")
public class LiveActivityPlugin extends Plugin {

    /**
     * Set once in load and used by every plugin method call.
     */
    private LiveUpdateNotificationManager manager;

    @Override
    public void load() {
        // Obtain the shared manager instance
        manager = LiveUpdateManagerProvider.INSTANCE.get(getContext());
    }

    @PluginMethod
    public void startActivity(PluginCall call) {
        // 36 (BAKLAVA) is Android 16. Older devices are rejected before any argument is read.
        if (Build.VERSION.SDK_INT < 36) {
            call.reject("Live Updates are supported only on Android 16+");
            return;
        }

        String orderId = call.getString("orderId");
        String status = call.getString("status");
        String brand = call.getString("brand");
        String createdAt = call.getString("createdAt");
        // eta is optional and reaches the manager as null when absent; rtl defaults to false.
        Integer eta = call.getInt("eta");
        Boolean rtl = call.getBoolean("rtl", false);
        String serviceMode = call.getString("serviceMode");
        String orderNumber = call.getString("orderNumber");

        if (orderId == null || orderId.isEmpty()) {
            call.reject("Invalid or missing 'orderId'");
            return;
        }

        if (status == null || status.isEmpty()) {
            call.reject("Invalid or missing 'status'");
            return;
        }

        // brand and createdAt are only null-checked, so an empty string passes, unlike orderId,
        // status, serviceMode and orderNumber.
        if (brand == null) {
            call.reject("Invalid or missing 'brand'");
            return;
        }

        if (createdAt == null) {
            call.reject("Invalid or missing 'createdAt'");
            return;
        }

        if (serviceMode == null || serviceMode.isEmpty()) {
            call.reject("Missing serviceMode");
            return;
        }

        if (orderNumber == null || orderNumber.isEmpty()) {
            call.reject("Missing orderNumber");
            return;
        }

        // Without a contentMessages object the manager receives an empty map, not null.
        Map<String, String> contentMessages = new HashMap<>();
        JSObject contentMessagesJson = call.getObject("contentMessages");
        if (contentMessagesJson != null) {
            contentMessages = toMap(contentMessagesJson);
        }


        // Delegate to the manager
        manager.startOrUpdate(orderId, status, brand, eta, contentMessages, rtl != null && rtl, createdAt, serviceMode, orderNumber, null);



        // Success is reported as soon as the manager call returns.
        JSObject res = new JSObject();
        res.put("success", true);
        call.resolve(res);
    }

    // Helper method to convert JSObject to Map<String, String>
    private Map<String, String> toMap(JSObject messages) {
        // Keys keep the JSON object's names and each value is read with getString; for {"title":
        // "Ready"} the map holds title mapped to Ready.
        Map<String, String> map = new HashMap<>();
        for (Iterator<String> iter = messages.keys(); iter.hasNext(); ) {
            String key = iter.next();
            map.put(key, messages.getString(key));
        }
        return map;
    }

    @PluginMethod
    public void updateLanguage(PluginCall call) {
        if (Build.VERSION.SDK_INT < 36) {
            call.reject("Live Updates are supported only on Android 16+");
            return;
        }

        Boolean rtl = call.getBoolean("rtl", false);

        JSObject contentMessagesJson = call.getObject("contentMessages");
        JSObject res = new JSObject();

        // Unlike startActivity, a missing contentMessages object resolves with success false and a
        // message instead of rejecting.
        if (contentMessagesJson == null) {
            res.put("success", false);
            res.put("message", "Invalid or missing 'contentMessages'");
            call.resolve(res);
            return;
        }

        Map<String, String> contentMessages = toMap(contentMessagesJson);

        // As in startActivity, a missing rtl flag reaches the manager as false.
        manager.updateLanguage(contentMessages, rtl != null && rtl);

        res.put("success", true);
        call.resolve(res);
    }
}
