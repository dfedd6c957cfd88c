package com.dorrifen.sdk.modules.volley.comrequests

import com.android.volley.DefaultRetryPolicy
import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.HttpHeaderParser
import com.dorrifen.sdk.modules.modulesmodels.comresponses.ErrorResponse
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

/**
 * Volley request whose body is [body] as JSON and whose answer is parsed with Gson into [clazz].
 * It is not retried, since the backend's calls change state.
 */
class GsonRequest<T>(
    method: Int, url: String, private val clazz: Class<T>, private val body: Any?,
    private val listener: Response.Listener<T>, errorListener: Response.ErrorListener
) : Request<T>(method, url, errorListener) {

    init {
        setRetryPolicy(DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 1f))
    }

    override fun getBody(): ByteArray? = body?.let { gson.toJson(it).toByteArray() }

    override fun getBodyContentType() = "application/json; charset=utf-8"

    override fun parseNetworkResponse(response: NetworkResponse): Response<T> = try {
        Response.success(gson.fromJson(String(response.data), clazz), HttpHeaderParser.parseCacheHeaders(response))
    } catch (e: JsonSyntaxException) {
        Response.error(ParseError(e))
    }

    override fun deliverResponse(response: T) = listener.onResponse(response)

    companion object {
        private val gson = Gson()

        /**
         * The error body as an [ErrorResponse]; an empty one when the body is empty or not JSON.
         */
        @JvmStatic
        fun buildErrorResponse(response: NetworkResponse): ErrorResponse = try {
            gson.fromJson(String(response.data), ErrorResponse::class.java)
        } catch (e: JsonSyntaxException) {
            null
        } ?: ErrorResponse()
    }
}
