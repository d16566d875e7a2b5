/*
 * Binds a list of billing items to rows inflated from layout_sku, and keeps each row's child views
 * in a ViewHolder stored in the view's tag so recycled rows skip lookups. getView reads the item
 * at the given position and fills in the title and description. It then takes one of two price
 * paths, chosen by whether i() equals "subs": that path shows d() with a formatted period and an
 * optional trial, and the other shows c(), adding d() beside it when the two differ. formatPeriod
 * turns period strings into the labels used on the subscription path.
 */
package com.quasarel.networkscanner.billing

import android.content.Context
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView
import com.android.billingclient.api.m
import com.quasarel.networkscanner.R
import java.util.Locale

/**
 * skus is the same list handed to ArrayAdapter, and getCount and getItem read it directly, so
 * positions must stay below skus.size or the list access throws.
 */
class SkuArrayAdapter(context: Context, resource: Int, private val skus: List<m>) : ArrayAdapter<m>(context, resource, skus) {

    override fun getCount(): Int {
        return skus.size
    }

    override fun getItem(position: Int): m? {
        return skus[position]
    }

    /**
     * Every row reports the id 0.
     */
    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val sku = skus[position]
        var holder: ViewHolder
        var view: View

        // A null convertView means there is no recycled row: one is inflated, its six views are
        // looked up once and the holder is kept in the tag. Otherwise the tag must hold the
        // ViewHolder set here.
        if (convertView == null) {
            view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.layout_sku, null)
            holder = ViewHolder()
            holder.title = view.findViewById(R.id.textViewSkuTitle)
            holder.description = view.findViewById(R.id.textViewSkuDescription)
            holder.price = view.findViewById(R.id.textViewSkuPrice)
            holder.discountedPrice = view.findViewById(R.id.textViewSkuDiscountedPrice)
            holder.icon = view.findViewById(R.id.imageViewSkuIcon)
            holder.trialPeriod = view.findViewById(R.id.textViewSkuTrialPeriod)
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as ViewHolder
        }

        holder.title?.text = sku.h()
        holder.description?.text = sku.a()

        // A recycled view may carry the strike-through flag, a visible discountedPrice or a trial
        // text from an earlier row, so each branch sets the first two and the trial is cleared here.
        holder.trialPeriod?.text = ""
        // On this path the strike-through flag is cleared with an AND of its inverse, which leaves
        // the other paint flags as they were.
        if (sku.i() == "subs") {
            holder.discountedPrice?.visibility = View.GONE
            holder.price!!.paintFlags = holder.price!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            holder.price?.text = String.format(Locale.US, "%s/%s", sku.d(), formatPeriod(sku.g()))
            // An empty b() leaves the trial text blank; a b() of "P3D" yields "Trial period:
            // 3Day".
            if (!sku.b().isEmpty()) {
                holder.trialPeriod?.text = String.format(Locale.US, "Trial period: %s", formatPeriod(sku.b()))
            }
        } else {
            // When c() and d() differ, c() is struck through and d() is shown in a second view;
            // when they are equal, that view is hidden.
            if (sku.c() != sku.d()) {
                holder.price!!.paintFlags = holder.price!!.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG
                holder.discountedPrice?.text = String.format(Locale.US, "%s", sku.d())
                holder.discountedPrice?.visibility = View.VISIBLE
            } else {
                holder.discountedPrice?.visibility = View.GONE
                holder.price!!.paintFlags = holder.price!!.paintFlags and Paint.STRIKE_THRU_TEXT_FLAG.inv()
            }
            holder.price?.text = String.format(Locale.US, "%s", sku.c())
        }

        holder.icon?.setImageResource(R.drawable.ic_extreme)

        return view
    }

    // Turns an ISO 8601 period such as "P1M" into "1Month"
    private fun formatPeriod(period: String): String {
        var period = period
        if (period.startsWith("P")) {
            period = period.substring(1)
            if (period.endsWith("D")) {
                period += "ay"
            } else if (period.endsWith("Y")) {
                period += "ear"
            } else if (period.endsWith("M")) {
                period += "onth"
            }
        }
        return period
    }

    /**
     * The fields stay null until the inflate branch of getView fills them.
     */
    private class ViewHolder {
        internal var title: TextView? = null
        internal var description: TextView? = null
        internal var price: TextView? = null
        internal var discountedPrice: TextView? = null
        internal var icon: ImageView? = null
        internal var trialPeriod: TextView? = null
    }

}
