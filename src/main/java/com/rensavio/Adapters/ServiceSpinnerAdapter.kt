/*
 * Supplies the rows of a spinner that lists service names, using one layout for the closed spinner
 * and another for its drop-down list. The drop-down marks the entry equal to the current service,
 * which is read from shared preferences each time a drop-down row is bound, so a change there
 * shows the next time the list opens.
 */
package com.rensavio.Adapters

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

import com.rensavio.R
import com.rensavio.Utils.SharedPreferenceHelper

class ServiceSpinnerAdapter(val mContext: Context, val mServices : List<String>) : ArrayAdapter<String>(mContext, 0, mServices) {

    val layoutInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun getCount(): Int {
        return mServices.size
    }

    /**
     * Reuses the recycled row when one is given; the closed spinner shows only the name, with no
     * highlight.
     */
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var view = convertView
        if (view == null) {
            view = layoutInflater.inflate(R.layout.spinner_row, parent, false)
        }

        val txtServiceName: TextView = view!!.findViewById(R.id.txtServiceName)

        txtServiceName.text = mServices[position]

        return view
    }



        override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            val currentService = SharedPreferenceHelper.getCurrentService(mContext)
            val serviceName = mServices[position]
            Log.d("#WTF", "$serviceName  ^^ ${serviceName == currentService} ")

            if (view == null) {
                view = layoutInflater.inflate(R.layout.spinner_row_dropdown, parent, false)
            }

            val txtServiceName: TextView = view!!.findViewById(R.id.txtServiceName)

            txtServiceName.text = serviceName
            // The match is exact string equality; both branches set a color, so a recycled row
            // that was highlighted before does not keep that color.
            if (serviceName == currentService){
                txtServiceName.setTextColor(Color.parseColor("#ea515a"))
            }else{
                txtServiceName.setTextColor(Color.parseColor("#555555"))
            }

            return view
        }


}
