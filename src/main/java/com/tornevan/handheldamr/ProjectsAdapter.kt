/*
 * Shows a list of Project rows in a RecyclerView. onCreateViewHolder inflates one row layout,
 * ViewHolder looks up its two text views once, and onBindViewHolder fills them with the project's
 * id and name. It also wires each row's click to the item click listener with that row's position.
 */
package com.tornevan.handheldamr

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.tornevan.handheldamr.httprequests.Project

class ProjectsAdapter(private val mValues: List<Project>, private val mListener: IKotlinItemClickListener?)
    : RecyclerView.Adapter<ProjectsAdapter.ViewHolder>() {

    fun setOnKotlinItemClickListener(itemClickListener: IKotlinItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface IKotlinItemClickListener {
        fun onItemClickListener(position: Int)
    }

    /**
     * Starts as the constructor's listener and is replaced by setOnKotlinItemClickListener. Rows
     * bound earlier still see the change, since their click lambdas read this field only when
     * clicked.
     */
    private var itemClickListener: IKotlinItemClickListener? = mListener

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.fragment_project, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // Read by position: getItemCount reports mValues.size, so positions stay within the list
        // only while its size matches what the RecyclerView was last given.
        val project = mValues[position]
        holder.mIdView.text = project.project_id
        holder.mContentView.text = project.project_name

        holder.mView.setOnClickListener {
            // Goes to the listener last given to setOnKotlinItemClickListener, else the constructor's.
            itemClickListener?.onItemClickListener(position)
        }
    }

    override fun getItemCount(): Int = mValues.size

    inner class ViewHolder(val mView: View) : RecyclerView.ViewHolder(mView) {
        /**
         * Looked up once per holder, so rebinding a recycled row does not search the view tree
         * again.
         */
        val mIdView: TextView = mView.findViewById(R.id.item_number)
        val mContentView: TextView = mView.findViewById(R.id.content)

        override fun toString(): String {
            // Adds the row's name to the default description, e.g. the holder's own text followed
            // by 'Site A'.
            return super.toString() + " '" + mContentView.text + "'"
        }
    }
}
