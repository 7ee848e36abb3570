/*
 * Shows a project's static pins as a task list and, when a row is tapped, fetches a session for
 * that pin, downloads its script into app storage, logs the user in and starts or restarts
 * MainActivity. newInstance packs the column count and project id into the arguments, and onCreate
 * reads them back before onCreateView builds the list. The list first gets an empty adapter;
 * GetTasks then swaps in one built over the received tasks. A tap runs DownloadScriptAct, whose
 * callback hands its values to downloadScript. Every background step runs on
 * AsyncTask.THREAD_POOL_EXECUTOR, so these steps can overlap.
 */
package com.tornevan.handheldamr.ui

import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.tornevan.handheldamr.MainActivity
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.TaskRecyclerViewAdapter
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities
import com.tornevan.handheldamr.utilities.ScriptDownloader
import com.tornevan.handheldamr.utilities.deleteRecursive

import java.io.File

class TaskFragment : Fragment() {

    /**
     * A value of 1 or less gives a single-column list; getInt returns 0 for a missing key, which
     * still maps to the linear layout.
     */
    private var columnCount = 1

    private var listener: OnListFragmentInteractionListener? = null
    /**
     * Set only from the arguments; a fragment created without them throws
     * UninitializedPropertyAccessException when onCreateView builds the pins URL.
     */
    private lateinit var projectId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            columnCount = it.getInt(ARG_COLUMN_COUNT)
            projectId = it.getString("projectId")
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        val view = inflater.inflate(R.layout.fragment_task_list, container, false)

        val linearLayout: LinearLayout = view.findViewById(R.id.task_layout)
        val recyclerView = view.findViewById(R.id.task_list) as RecyclerView
        recyclerView.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
        setupToolbar(linearLayout)

        // Set the adapter
        if (recyclerView is RecyclerView) {
            with(recyclerView) {
                // For example, a count of 0 or 1 gives a LinearLayoutManager, and 3 gives a
                // three-column grid.
                layoutManager = when {
                    columnCount <= 1 -> LinearLayoutManager(context)
                    else -> GridLayoutManager(context, columnCount)
                }
                // The placeholder adapter lets the list lay out before any data arrives; its click
                // handler ignores taps.
                adapter = TaskRecyclerViewAdapter(emptyList(), object : TaskRecyclerViewAdapter.IKotlinItemClickListener {
                    override fun onItemClickListener(position: Int) {
                    }
                })
                setHasFixedSize(true)

                // The callback replaces the adapter through this@with, which refers to the
                // RecyclerView, with one over the received tasks.
                GetTasks(
                        activity!!,
                        "https://collect.example/amr/v6/project/${projectId}/staticPins"
                        , { tasks ->
                    this@with.adapter = TaskRecyclerViewAdapter(tasks, object : TaskRecyclerViewAdapter.IKotlinItemClickListener {
                        override fun onItemClickListener(position: Int) {
                            // The position indexes the same tasks list this adapter was built
                            // from, so the pin belongs to the tapped row.
                            val pin = tasks[position].pin
                            val email = "${User.email}"
                            User.setTaskId(pin)

                            val sessionUrl = "https://collect.example/amr/v6/pins/$pin/sessions"
                            val params = listOf("projectID" to projectId, "email" to email)
                            val headers = listOf("app_version" to DeviceUtilities.getAppBuildVersion(context), "os" to "android")
                            // The callback's pin and projectId parameters shadow the outer ones,
                            // so downloadScript receives the values passed to the callback, not
                            // the fragment's projectId.
                            DownloadScriptAct(
                                    activity!!,
                                    sessionUrl,
                                    params,
                                    headers
                            ) { pin, projectId, projectNum, projectName, scriptUrl, lang ->
                                downloadScript(pin, projectId, projectNum, projectName, scriptUrl, email, lang)
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                        }
                    })
                }).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
            }
        }
        return view
    }

    private fun setupToolbar(linearLayout: LinearLayout) {
        // An existing activity toolbar is reused. Only when none is found is one built and
        // inserted at index 0, above the list.
        var tb: Toolbar? = activity!!.findViewById(R.id.toolbar)

        if (tb == null) {
            tb = Toolbar(context)

            val lp = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            )

            tb.layoutParams = lp
            tb.setBackgroundColor(resources.getColor(R.color.colorPrimary))
            tb.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
            tb.visibility = View.VISIBLE

            linearLayout.addView(tb, 0)
        }

        tb.setTitle(R.string.menu_tasks)
        tb.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp)
        // The project list replaces this fragment without a back stack entry.
        tb.setNavigationOnClickListener {
            // Back button pressed
            activity?.supportFragmentManager?.beginTransaction()?.replace(
                    R.id.view_container,
                    ProjectFragment()
            )?.commit()
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    interface OnListFragmentInteractionListener

    companion object {

        /**
         * Passed to Bundle.putInt and getInt; the "projectId" literal is used the same way, so
         * both keys must match between newInstance and onCreate.
         */
        const val ARG_COLUMN_COUNT = "column-count"

        @JvmStatic
        fun newInstance(columnCount: Int, project_id: String): TaskFragment {
            val fragment = TaskFragment()
            val b = Bundle()
            b.putInt(ARG_COLUMN_COUNT, columnCount)
            b.putString("projectId", project_id)
            fragment.arguments = b
            return fragment
        }
    }

    internal fun downloadScript(pin: String, projectId: String, projectNum: String, projectName: String, scriptUrl: String, email: String, language: String) {
        // With no context, as after the fragment is detached, nothing is downloaded.
        context?.let {
            // The resources folder is deleted and recreated on every download, so only the latest
            // script's files remain under AMR_DATA/resources.
            val resourcesPath = it.applicationContext.filesDir.toString() + "/AMR_DATA/resources"
            val resources = File(resourcesPath)
            if (resources.exists()) deleteRecursive(resources)
            resources.mkdirs()
            val requestBody = listOf("projectID" to projectId)
            val resourcePath = resources.absolutePath

            // The script is fetched with the projectID form field. On completion, User.login
            // stores the session, including the resource path.
            ScriptDownloader(it, scriptUrl, requestBody, pin, resourcePath) {
                User.login(email, pin, projectId, projectNum, projectName, resourcePath, language)

                // If the host is already MainActivity, its session is restarted in place;
                // otherwise MainActivity is launched and this activity closes with a fade. A
                // fragment the user has left by then has no host and starts nothing.
                if (activity is MainActivity) {
                    (activity as MainActivity).initSession()
                } else if (activity != null) {
                    val intent = Intent(it, MainActivity::class.java)
                    startActivity(intent)
                    activity?.finish()
                    // Called right after finish so the switch to MainActivity fades rather than
                    // using the default animation.
                    activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }
}
