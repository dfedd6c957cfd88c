/*
 * Persists per-order live-update data in a private SharedPreferences file, with each field under
 * the key "<orderId>_<field>", plus an "active_orders" JSON array of ids and a "dismissed_orders"
 * string set. Callers write fields with the save functions and read them back with the matching
 * getters. When nothing is stored, the getters fall back to an empty string, null, false or an
 * empty map. addActiveOrder keeps the active list bounded by dropping the order with the earliest
 * createdAt, so createdAt should be saved before an order is added. clear wipes an order's fields
 * but leaves its dismissed mark in place.
 */
package rbi.android.app.LiveUpdatesNotifications

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject

object LiveUpdateStore {

    private fun prefs(context: Context) =
        context.getSharedPreferences("live_update_prefs", Context.MODE_PRIVATE)

    fun saveCreatedAt(context: Context, orderId: String, createdAt: String) {
        prefs(context).edit {
            putString("${orderId}_createdAt", createdAt)
        }
    }

    fun getCreatedAt(context: Context, orderId: String): String {
        return prefs(context).getString("${orderId}_createdAt", "") ?: ""
    }

    fun saveMessages(context: Context, orderId: String, messages: Map<String, String>) {
        val json = JSONObject(messages).toString()
        prefs(context).edit { putString("${orderId}_messages", json) }
    }

    /**
     * Rebuilds the map written by saveMessages, reading each key with optString; with nothing
     * stored it returns an empty map.
     */
    fun getMessages(context: Context, orderId: String): Map<String, String> {
        val json = prefs(context).getString("${orderId}_messages", null) ?: return emptyMap()
        val obj = JSONObject(json)
        return obj.keys().asSequence().associateWith { obj.optString(it) }
    }

    fun saveRtl(context: Context, orderId: String, rtl: Boolean) {
        prefs(context).edit { putBoolean("${orderId}_rtl", rtl) }
    }

    fun getRtl(context: Context, orderId: String): Boolean {
        return prefs(context).getBoolean("${orderId}_rtl", false)
    }

    fun saveLastStatus(context: Context, orderId: String, status: String) {
        prefs(context).edit { putString("${orderId}_lastStatus", status) }
    }

    /**
     * Unlike the other nullable getters, a missing status comes back as an empty string, not null.
     */
    fun getLastStatus(context: Context, orderId: String): String? {
        return prefs(context).getString("${orderId}_lastStatus", "")
    }

    fun saveBrand(context: Context, orderId: String, brand: String) {
        prefs(context).edit { putString("${orderId}_brand", brand) }
    }

    fun getBrand(context: Context, orderId: String): String {
        return prefs(context).getString("${orderId}_brand", "") ?: ""
    }

    /**
     * A null pin is handed to putString, which SharedPreferences treats as removing the key, so
     * getDriverPin then returns null.
     */
    fun saveDriverPin(context: Context, orderId: String, pin: String?) {
        prefs(context).edit { putString("${orderId}_driverPin", pin) }
    }

    fun getDriverPin(context: Context, orderId: String): String? {
        return prefs(context).getString("${orderId}_driverPin", null)
    }

    /**
     * Null removes the key instead of writing a number, so getEtaMinutes can tell "no ETA" apart
     * from an ETA of 0.
     */
    fun saveEtaMinutes(context: Context, orderId: String, eta: Int?) {
        prefs(context).edit {
            if (eta != null) putInt("${orderId}_eta", eta)
            else remove("${orderId}_eta")
        }
    }

    fun getEtaMinutes(context: Context, orderId: String): Int? {
        return if (prefs(context).contains("${orderId}_eta"))
            prefs(context).getInt("${orderId}_eta", 0)
        else null
    }

    /**
     * Moves orderId to the end of the active list, adding it if absent, and returns the id evicted
     * to stay within MAX_ACTIVE_ORDERS, or null if none was.
     */
    fun addActiveOrder(context: Context, orderId: String): String? {
        val prefs = prefs(context)
        val json = prefs.getString("active_orders", "[]") ?: "[]"
        val array = JSONArray(json)
        val list = mutableListOf<String>()
        for (i in 0 until array.length()) list.add(array.getString(i))

        // Removing first keeps ids unique: re-adding A to [A, B] gives [B, A].
        list.remove(orderId)
        list.add(orderId)

        var evictedId: String? = null
        if (list.size > LiveUpdateConstants.MAX_ACTIVE_ORDERS) {
            // The earliest createdAt loses, and the new id is itself a candidate; an order whose
            // createdAt is empty or unparseable gets Long.MAX_VALUE and so is picked last.
            val oldest = list.minByOrNull {
                LiveUpdateTimeFormatter.createdAtMillis(getCreatedAt(context, it))
            }
            oldest?.let {
                list.remove(it)
                markDismissed(context, it)
                // removeActiveOrder writes the stored list without the evicted id; the write below
                // then replaces it with this in-memory list, which has also dropped it.
                removeActiveOrder(context, it)
                clear(context, it)
                evictedId = it
            }
        }

        val newArray = JSONArray()
        list.forEach { newArray.put(it) }
        prefs.edit {
            putString("active_orders", newArray.toString())
        }
        return evictedId
    }

    fun removeActiveOrder(context: Context, orderId: String) {
        val prefs = prefs(context)
        val json = prefs.getString("active_orders", "[]") ?: "[]"
        val array = JSONArray(json)
        val list = mutableListOf<String>()
        for (i in 0 until array.length())
            list.add(array.getString(i))

        list.remove(orderId)

        val newArray = JSONArray()
        list.forEach { newArray.put(it) }

        prefs.edit {
            putString("active_orders", newArray.toString())
        }
    }

    fun getActiveOrders(context: Context): List<String> {
        val json = prefs(context).getString("active_orders", "[]") ?: "[]"
        val array = JSONArray(json)
        val list = mutableListOf<String>()
        for (i in 0 until array.length())
            list.add(array.getString(i))
        return list
    }

    fun saveServiceMode(context: Context, orderId: String, mode: String) {
        prefs(context).edit { putString("${orderId}_serviceMode", mode) }
    }

    fun getServiceMode(context: Context, orderId: String): String? {
        return prefs(context).getString("${orderId}_serviceMode", null)
    }

    fun saveOrderNumber(context: Context, orderId: String, orderNumber: String?) {
        prefs(context).edit { putString("${orderId}_orderNumber", orderNumber) }
    }

    fun getOrderNumber(context: Context, orderId: String): String? {
        return prefs(context).getString("${orderId}_orderNumber", null)
    }

    fun markDismissed(context: Context, orderId: String) {
        val prefs = prefs(context)
        // The returned set is copied before adding, since the set SharedPreferences hands back is
        // not meant to be changed in place.
        val set = prefs.getStringSet("dismissed_orders", mutableSetOf())!!.toMutableSet()
        set.add(orderId)
        prefs.edit { putStringSet("dismissed_orders", set) }
    }

    fun isDismissed(context: Context, orderId: String): Boolean {
        val set = prefs(context).getStringSet("dismissed_orders", emptySet())!!
        return set.contains(orderId)
    }

    fun clear(context: Context, orderId: String) {
        prefs(context).edit {
            remove("${orderId}_createdAt")
                .remove("${orderId}_messages")
                .remove("${orderId}_rtl")
                .remove("${orderId}_lastStatus")
                .remove("${orderId}_driverPin")
                .remove("${orderId}_eta")
                .remove("${orderId}_serviceMode")
                .remove("${orderId}_orderNumber")
                .remove("${orderId}_brand")
        }
    }
}
