package com.rensavio.Utils

import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView

object MenuHelper {

    /**
     * Builds a bottom sheet sized to its content and inflates the given layout resource into it;
     * the dialog is returned unshown, so the caller must call show().
     */
    private fun getMaterialBottomSheetView(context: Context, res: Int): com.afollestad.materialdialogs.MaterialDialog {
        return MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).customView(res = res)
    }

    fun showServersPage(activity: AppCompatActivity, callback: IPageCallback) {

    }

    fun showServicesPage(activity: AppCompatActivity, callback: IPageCallback) {

    }
}
