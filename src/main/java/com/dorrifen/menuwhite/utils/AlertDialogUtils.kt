package com.dorrifen.menuwhite.utils

import android.app.AlertDialog
import android.content.Context
import android.view.View
import com.dorrifen.sdk.resources.StringResourceManager

/**
 * Alert dialogs by their number of buttons.
 */
enum class AlertDialogUtils {
    ONE_BUTTON;

    /**
     * Shows [title] and [message] with one button ([buttonText], or "OK"); the error code and the
     * server's error id, where known, are shown under the message for support.
     */
    fun showAlertDialogOne(context: Context?, title: String, message: String, errorCode: Int?, errorId: String,
                           buttonText: String?, onOkClickListener: View.OnClickListener?) {
        context ?: return
        val reference = listOfNotNull(errorCode?.toString(), errorId.ifEmpty { null }).joinToString(" ")
        val dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setMessage(if (reference.isEmpty()) message else "$message\n\n($reference)")
            .setCancelable(false)
            .setPositiveButton(buttonText ?: StringResourceManager.get().getString("ok"), null)
            .show()
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            dialog.dismiss()
            onOkClickListener?.onClick(it)
        }
    }
}
