/*
 * Shows a list of servers in a RecyclerView, one row per element of a JSON array, each row with a
 * flag image and a server name. Each element's "Flag" string picks a PNG in the app's assets and
 * its "ServerName" string fills the text. A tap hands the whole JSON element to the click
 * listener, which the caller sets after construction; until then taps do nothing.
 */
package com.rensavio.Adapters

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.rensavio.Interfaces.OnServerClickListener
import com.rensavio.R

import java.util.Locale

import org.json.JSONArray

class CountriesAdapter(
    val context: Context,
    val countries: JSONArray
) :
    RecyclerView.Adapter<CountriesAdapter.CountryViewHolder>() {
    /**
     * Looks up both child views once per inflated row, so rebinding a recycled row reuses them
     * without searching again.
     */
    data class CountryViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val countryName: TextView = view.findViewById(R.id.txtCountryName)
        val countryImage: ImageView = view.findViewById(R.id.imgCountryFlag)
    }

    var callback: OnServerClickListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.country_view_holder, parent, false)
        return CountryViewHolder(view = view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {

        // A missing flag gives null, which clears any flag left on a recycled row instead of
        // showing the previous server's flag.
        holder.countryImage.setImageDrawable(
            getFlagDrawable(
                context,
                countries.optJSONObject(position).optString("Flag")
            )
        )

        holder.countryName.text = countries.optJSONObject(position).optString("ServerName")

        holder.itemView.setOnClickListener {
            callback?.onClick(countries.optJSONObject(position))
        }

    }

    override fun getItemCount(): Int {
        return countries.length()
    }


    /**
     * Lowercases with the root locale so the asset name does not change with the device language,
     * e.g. "DE" maps to flags/de.png; any failure to open or decode the asset returns null.
     */
    private fun getFlagDrawable(context: Context, flagName: String): Drawable? {
        try {
            val assetManager = context.assets
            val inputStream = assetManager.open("flags/" + flagName.lowercase(Locale.ROOT) + ".png")
            return inputStream.use { Drawable.createFromStream(it, null) }
        } catch (e: Exception) {
            // Missing or unreadable flag asset: no drawable
        }
        return null
    }
}
