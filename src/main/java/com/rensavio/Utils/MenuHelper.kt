/*
 * Shows bottom-sheet pickers for a server or a service. Each picker inflates bottom_sheet_list,
 * fills its RecyclerView with an adapter and a click listener through showList, and waits for a
 * tap. A tap stores the choice in shared preferences, closes the sheet and reports RESULT_OK to
 * the caller's IPageCallback. Picking a service does not change the current server. The servers
 * page reads the stored service each time it opens, so a new service changes which servers it
 * lists next time.
 */
package com.rensavio.Utils

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.LayoutMode
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.bottomsheets.BottomSheet
import com.afollestad.materialdialogs.customview.customView
import com.afollestad.materialdialogs.customview.getCustomView
import com.rensavio.Adapters.CountriesAdapter
import com.rensavio.Adapters.ServicesAdapter
import com.rensavio.Interfaces.OnServerClickListener
import com.rensavio.Interfaces.OnServiceClickListener
import com.rensavio.R
import com.rensavio.StaticContext
import org.json.JSONArray

object MenuHelper {

    /**
     * WRAP_CONTENT sizes the sheet to its content. The layout passed in must contain a
     * RecyclerView with id rcList, because showList looks it up.
     */
    private fun getMaterialBottomSheetView(context: Context, res: Int): com.afollestad.materialdialogs.MaterialDialog {
        return MaterialDialog(context, BottomSheet(LayoutMode.WRAP_CONTENT)).customView(viewRes = res)
    }

    private fun showList(context: Context, dialog: MaterialDialog, adapter: RecyclerView.Adapter<*>) {
        // getCustomView works here because customView was set when the dialog was built.
        val list = dialog.getCustomView().findViewById<RecyclerView>(R.id.rcList)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = adapter
        // The dialog is shown only after the layout manager and adapter are set, so it opens with
        // its list already filled.
        dialog.show()
    }

    /**
     * Lists the current service's servers; a choice becomes the current server and the selected
     * country. An unknown current service shows an empty list.
     */
    fun showServersPage(activity: AppCompatActivity, callback: IPageCallback) {
        val dialog = getMaterialBottomSheetView(activity, R.layout.bottom_sheet_list)
        // The service is read each time the sheet opens. If getServers gives null, an empty array
        // takes its place, so the adapter always gets a list.
        val servers = StaticContext.getServers(SharedPreferenceHelper.getCurrentService(activity)) ?: JSONArray()
        val adapter = CountriesAdapter(activity, servers)
        adapter.callback = OnServerClickListener { server ->
            StaticContext.CurrentServer = server
            // optString gives an empty string when a key is missing, so a server without
            // ServerName or Flag stores empty text.
            SharedPreferenceHelper.setSelectedCountry(activity, server.optString("ServerName"))
            SharedPreferenceHelper.setSelectedFlag(activity, server.optString("Flag"))
            dialog.dismiss()
            callback.onPageResult(Activity.RESULT_OK)
        }
        showList(activity, dialog, adapter)
    }

    fun showServicesPage(activity: AppCompatActivity, callback: IPageCallback) {
        val dialog = getMaterialBottomSheetView(activity, R.layout.bottom_sheet_list)
        val adapter = ServicesAdapter(StaticContext.getServices())
        adapter.setOnItemClick(OnServiceClickListener { service ->
            SharedPreferenceHelper.setCurrentService(activity, service)
            dialog.dismiss()
            callback.onPageResult(Activity.RESULT_OK)
        })
        showList(activity, dialog, adapter)
    }
}
