/*
 * Shows one list row per entry of imageList, each with an icon from imageList and a title from
 * titleList at the same index, and forwards row taps to the owning fragment. getView builds each
 * row and records it in viewList by position. onClick uses that record to turn the tapped view
 * back into a position, so a tap can only be resolved for a row this adapter has built.
 */
package com.tornevan.handheldamr.ui

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import com.tornevan.handheldamr.R

class ListRowAdapter(private val mContext: Context, private val mFragment: Fragment, private val imageList: IntArray, private val titleList: Array<String>) : BaseAdapter(), View.OnClickListener {

    /**
     * One slot per row, filled by getView; a later getView for the same position overwrites the
     * slot.
     */
    private val viewList = Array<View?>(imageList.size) { null }

    override fun getCount(): Int {
        return imageList.size
    }

    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * A fresh row is inflated on every call and convertView is never reused, so each position
     * always maps to the newest view built for it.
     */
    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val inflater = mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val rowView = inflater.inflate(R.layout.list_row, parent, false)
        val iconView = rowView.findViewById<View>(R.id.rowImageIcon) as ImageView
        val titleView = rowView.findViewById<View>(R.id.rowTitle) as TextView
        iconView.setImageResource(imageList[position])
        titleView.text = titleList[position]
        rowView.setOnClickListener(this)
        // Recorded so onClick can find this row's position from the view alone.
        viewList[position] = rowView

        return rowView
    }

    override fun onClick(v: View) {
        println("Tapped " + getPositionFromView(v))

        (mFragment as HelpViewFragment).onItemTapped(getPositionFromView(v))
    }

    /**
     * Finds v among the stored rows with indexOf; gives -1 if v is not stored.
     */
    private fun getPositionFromView(v:View) : Int {
        return viewList.toList().indexOf(v)
    }

}
