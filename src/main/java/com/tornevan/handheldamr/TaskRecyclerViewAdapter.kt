/*
 * Shows a list of Task rows in a RecyclerView, each with one text view. onBindViewHolder labels
 * the row with the task's script name, or with its pin when there is none. Clicks go to the item
 * click listener with the row's position.
 */
package com.tornevan.handheldamr

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornevan.handheldamr.httprequests.Task

class TaskRecyclerViewAdapter(
    private val mValues: List<Task>, private val mListener: IKotlinItemClickListener?
) : RecyclerView.Adapter<TaskRecyclerViewAdapter.ViewHolder>() {

    fun setOnKotlinItemClickListener(itemClickListener: IKotlinItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface IKotlinItemClickListener {
        fun onItemClickListener(position: Int)
    }

    /**
     * Starts as the constructor's listener and is replaced by setOnKotlinItemClickListener. Click
     * lambdas read it when clicked, so rows bound earlier use the newest listener.
     */
    private var itemClickListener: IKotlinItemClickListener? = mListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.fragment_task, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val task = mValues[position]
        // Null and empty script names both fall back to the pin. For example, script_name "" with
        // pin "1234" shows 1234, while a name made of spaces is shown as is.
        if(task.script_name == null || task.script_name == "") {
            holder.mIdView.text = task.pin
        } else{
            holder.mIdView.text = task.script_name
        }

        holder.mView.setOnClickListener {
            // Goes to the listener last given to setOnKotlinItemClickListener, else the constructor's.
            itemClickListener?.onItemClickListener(position)
        }
    }

    override fun getItemCount(): Int {
        return mValues.size
    }

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Found once when the holder is made, so rebinding a recycled row skips the lookup.
         */
        val mIdView: TextView = mView.findViewById(R.id.item_number)
    }
}
