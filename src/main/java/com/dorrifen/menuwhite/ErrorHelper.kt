/*
 * Turns a failed Volley request into a one-button alert dialog with a title, a message, a numeric
 * code and an error id. handleError parses the response body into an ErrorResponse and picks
 * localized strings from StringResourceManager by the server's error code. It falls back to
 * generic text and the HTTP status when there is no body or the code is not listed. For code 1001
 * it hands off to decideTitleContent and decideMessageContent, which read prefixes in the server's
 * info message body and check which payment processors are available. parseErrorResponse and
 * getCustomErrorCode give callers the parsed body or its code without showing anything.
 */
package com.dorrifen.menuwhite

import android.content.Context
import android.view.View
import com.android.volley.VolleyError
import com.dorrifen.menuwhite.utils.AlertDialogUtils
import com.dorrifen.sdk.models.payment_processors.PaymentProcessorType
import com.dorrifen.sdk.modules.MenuCoreModule
import com.dorrifen.sdk.modules.modulesmodels.comresponses.ErrorResponse
import com.dorrifen.sdk.modules.volley.comrequests.GsonRequest
import com.dorrifen.sdk.resources.StringResourceManager

class ErrorHelper {
  companion object {

    /**
     * Server codes compared with ErrorResponse.code in handleError; a branch that assigns one to
     * errorCode passes it to the dialog unchanged.
     */
    private const val ERROR_CODE_1004 = 1004
    private const val ERROR_CODE_1006 = 1006 //Ordering time is not active anymore
    private const val ERROR_CODE_1014 = 1014 //Payment is already added
    private const val ERROR_CODE_1017 = 1017
    private const val ERROR_CODE_1008 = 1008 //Temporarily unavailable
    private const val ERROR_CODE_1009 = 1009 //Already left Feedback
    private const val ERROR_CODE_1000 = 1000
    private const val ERROR_CODE_1001 = 1001 //Cannot add payment method
    private const val ERROR_CODE_1002 = 1002 //Bill in process
    private const val ERROR_CODE_1003 = 1003 //Bill modified
    private const val ERROR_CODE_401 = 401
    private const val ERROR_CODE_MINUS_1001 = -1001
    private const val COLON = ":"
    private const val EMPTY = ""
    /**
     * Searched for case-sensitively in the info message body by decideMessageContent.
     */
    private const val TRANSBANK_FLAG = "TRANSBANK"
    /**
     * Kept in lower case because it is also the when branch matched against the lowercased prefix;
     * it is uppercased wherever the raw body is searched, so the body must carry it in capitals.
     */
    private const val GIFT_CARD_FLAG = "giftcard"

    /**
     * Shows an error dialog for the volley error
     */
    @JvmStatic
    fun handleError(context: Context?, volleyError: VolleyError?) {
      handleError(context, volleyError, null)
    }

    /**
     * Only honoured when the punch loyalty program is active; otherwise a 422 falls into the
     * generic branch.
     */
    private const val ERROR_CODE_422 = 422
    /**
     * Shows an error dialog for the volley error
     * @param onOkClickListener callback for the dialog's OK button
     */
    @JvmStatic
    @Suppress("CyclomaticComplexMethod", "LongMethod")
    fun handleError(context: Context?,
                    volleyError: VolleyError?,
                    onOkClickListener: View.OnClickListener?) {
      // Both start empty so a branch that sets only one of them, such as 1009, which sets no
      // title, still passes a non-null string.
      var title: String = EMPTY
      var message: String = EMPTY
      // The error code, or the HTTP status in the fallbacks. It is null when there was no network
      // response at all.
      var errorCode: Int? = null
      // Stays empty unless the parsed response has both data and an errorId.
      var errorId = EMPTY
      // Without a body there is nothing to parse, so the else branch shows generic text.
      if (volleyError?.networkResponse?.data != null) {
        val errorResponse = GsonRequest.buildErrorResponse(volleyError.networkResponse)
        errorId = if (errorResponse.data != null && errorResponse.errorId != null) {
          errorResponse.errorId
        } else {
          EMPTY
        }
        // This case reads title and message from data.infoMessage, while 1000 and 1017 read title
        // and body from the top-level infoMessage.
        if (MenuCoreModule.get().isPunchLoyaltyProgram() && errorResponse.code == ERROR_CODE_422) {
          errorCode = ERROR_CODE_422
          title = errorResponse.data.infoMessage?.title ?: EMPTY
          message = errorResponse.data.infoMessage?.message ?: EMPTY
        } else {
          when (errorResponse.code) {
            ERROR_CODE_401 -> {
              title = StringResourceManager.get().getString("logged_out_title")
              message = StringResourceManager.get().getString("logged_out_message")
              errorCode = ERROR_CODE_401
            }
            ERROR_CODE_MINUS_1001 -> {
              title = StringResourceManager.get().getString("could_not_add_payment_method_dialog_title")
              message = StringResourceManager.get().getString("could_not_add_payment_method_dialog_message")
            }
            ERROR_CODE_1004 -> {
              title = StringResourceManager.get().getString("order_time_changed")
              message = StringResourceManager.get().getString("order_time_changed_description")
              errorCode = ERROR_CODE_1004
            }
            ERROR_CODE_1006 -> {
              title = StringResourceManager.get().getString("order_time_changed_title")
              message = StringResourceManager.get().getString("order_time_changed_message")
              errorCode = ERROR_CODE_1006
            }
            ERROR_CODE_1014 -> {
              title = StringResourceManager.get().getString("payment_already_added_title")
              message = StringResourceManager.get().getString("payment_already_added_message")
              errorCode = ERROR_CODE_1014
            }
            ERROR_CODE_1017 -> {
              errorCode = ERROR_CODE_1017
              // The text comes from the server; a missing infoMessage gives empty strings rather
              // than a fallback resource.
              title = errorResponse.infoMessage?.title ?: EMPTY
              message = errorResponse.infoMessage?.body ?: EMPTY
            }
            ERROR_CODE_1008 -> {
              title = StringResourceManager.get().getString("temporarily_unavailable")
              message = StringResourceManager.get().getString("temporarily_unavailable_alert_order_message")
              errorCode = ERROR_CODE_1008
            }
            ERROR_CODE_1009 -> {
              message = StringResourceManager.get().getString("already_left_feedback")
              errorCode = ERROR_CODE_1009
            }
            ERROR_CODE_1000 -> {
              title = errorResponse.infoMessage?.title ?: EMPTY
              message = errorResponse.infoMessage?.body ?: EMPTY
              errorCode = ERROR_CODE_1000
            }
            ERROR_CODE_1001 -> {
              // True when either the AURUS or the GIFT_CARD processor is available. It selects the
              // generic title and, for unmatched bodies, the server's raw body as the message.
              val hasParpayPaymentProcessor =
                MenuCoreModule.get().isPaymentProcessorAvailable(PaymentProcessorType.AURUS) ||
                        MenuCoreModule.get().isPaymentProcessorAvailable(PaymentProcessorType.GIFT_CARD)
              title = decideTitleContent(StringResourceManager.get(),
                      errorResponse, hasParpayPaymentProcessor)
              message = decideMessageContent(StringResourceManager.get(),
                      errorResponse, hasParpayPaymentProcessor)
              errorCode = ERROR_CODE_1001
            }
            ERROR_CODE_1002 -> {
              title = StringResourceManager.get().getString("bill_in_process_dialog_title")
              message = StringResourceManager.get().getString("bill_in_process_dialog_message")
              errorCode = ERROR_CODE_1002
            }
            ERROR_CODE_1003 -> {
              title = StringResourceManager.get().getString("bill_modified_dialog_title")
              message = StringResourceManager.get().getString("bill_modified_dialog_message")
              errorCode = ERROR_CODE_1003
            }
            else -> {
              title = StringResourceManager.get().getString("generic_error_title")
              message = StringResourceManager.get().getString("generic_error_message")
              // The server code is unlisted, so the HTTP status is shown instead; volleyError is
              // non-null here because the data check above passed.
              errorCode = volleyError.networkResponse.statusCode
            }
          }
        }
      } else {
        title = StringResourceManager.get().getString("generic_error_title")
        message = StringResourceManager.get().getString("generic_error_message")
        // Null when the request got no network response at all.
        errorCode = volleyError?.networkResponse?.statusCode
      }
      // Every path ends here, so each call shows exactly one dialog, even when the title and
      // message are empty.
      AlertDialogUtils
              .ONE_BUTTON
              .showAlertDialogOne(context, title, message, errorCode, errorId, null, onOkClickListener)
    }

    /**
     * Builds the 1001 message. When the body contains TRANSBANK or GIFTCARD, only the text before
     * the first colon is kept as a key. The key is lowercased and trimmed before it is matched.
     * Example: "TRANSBANK_ERROR_3: rejected" gives the key "transbank_error_3", and the result is
     * that resource, a blank line, then payment_method_declined_dialog_message. "GIFTCARD: low"
     * gives "giftcard" and the insufficient funds description.
     */
    private fun decideMessageContent(resources: StringResourceManager,
                                     errorResponse: ErrorResponse,
                                     isParPay: Boolean): String {
      val infoMessageBody = errorResponse.infoMessage?.body ?: EMPTY
      // A lowercase body such as "transbank_error_3" fails this test and is kept whole, yet still
      // matches after lowercasing.
      val prefix = if (infoMessageBody.contains(TRANSBANK_FLAG) ||
              infoMessageBody.contains(GIFT_CARD_FLAG.uppercase())) {
        infoMessageBody.substring(0, infoMessageBody.indexOf(COLON))
      } else {
        infoMessageBody
      }
      // Unmatched keys, such as "transbank_error_12", reach else: the whole body rather than the
      // prefix when isParPay, otherwise the generic declined message.
      return when (prefix.lowercase().trim()) {
        "transbank_error_1" -> "${resources.getString("transbank_error_1")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_2" -> "${resources.getString("transbank_error_2")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_3" -> "${resources.getString("transbank_error_3")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_4" -> "${resources.getString("transbank_error_4")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_5" -> "${resources.getString("transbank_error_5")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_6" -> "${resources.getString("transbank_error_6")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_7" -> "${resources.getString("transbank_error_7")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_8" -> "${resources.getString("transbank_error_8")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_9" -> "${resources.getString("transbank_error_9")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_10" -> "${resources.getString("transbank_error_10")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_11" -> "${resources.getString("transbank_error_11")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_96" -> "${resources.getString("transbank_error_96")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_97" -> "${resources.getString("transbank_error_97")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_98" -> "${resources.getString("transbank_error_98")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        "transbank_error_99" -> "${resources.getString("transbank_error_99")}" +
                "\n\n${resources.getString("payment_method_declined_dialog_message")}"
        GIFT_CARD_FLAG -> resources.getString("insufficient_funds_description")
        else -> if (isParPay) {
          infoMessageBody
        } else {
          resources.getString("payment_method_declined_dialog_message")
        }
      }
    }

    /**
     * Uses startsWith, unlike the message's contains test, so a body such as " GIFTCARD: x" gets
     * the insufficient funds message but the generic or declined title.
     */
    private fun decideTitleContent(stringResourceManager: StringResourceManager,
                                   errorResponse: ErrorResponse,
                                   isParPay: Boolean): String {
      return if (errorResponse.infoMessage?.body?.startsWith(GIFT_CARD_FLAG.uppercase()) == true) {
        stringResourceManager.getString("insufficient_funds_dialog_title")
      } else {
        stringResourceManager.getString(if (isParPay) {
          "generic_error_title"
        } else {
          "payment_method_declined_dialog_title"
        })
      }
    }

    /**
     * Returns null when there is no response body, so callers can tell a missing body from a
     * parsed one; nothing is shown.
     */
    fun parseErrorResponse(error: VolleyError): ErrorResponse? {
      return if (error.networkResponse?.data != null) {
        GsonRequest.buildErrorResponse(error.networkResponse)
      } else {
        null
      }
    }

    /**
     * Public, unlike the other codes, so code outside the companion can read it.
     */
    const val TERMS_UPDATE_CODE = 1016

    @JvmStatic
    fun getCustomErrorCode(error: VolleyError): Int {
      // Yields 0 when there is no response body to parse.
      return parseErrorResponse(error)?.code ?: 0
    }
  }
}
