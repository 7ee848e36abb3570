/*
 * Shows the worker's projects in a list that is filled in the background, and sends a tapped
 * project either to its task list or to a script download that ends in a session. onCreateView
 * sets up the toolbar and an empty list, then runs GetProjects on the thread pool. Its callback
 * swaps in an adapter over the fetched projects. That adapter's click handler checks the status
 * and stores the type in User. A dynamic project runs DownloadScriptAct, whose callback calls
 * downloadScript. downloadScript rebuilds the resources folder, runs ScriptDownloader, then logs
 * in through User and starts the session in MainActivity.
 */
package com.tornevan.handheldamr.ui

import android.content.Context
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
import android.widget.TextView

import com.tornevan.handheldamr.MainActivity
import com.tornevan.handheldamr.ProjectsAdapter
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.httprequests.Project
import com.tornevan.handheldamr.models.User
import com.tornevan.handheldamr.utilities.DeviceUtilities
import com.tornevan.handheldamr.utilities.ScriptDownloader
import com.tornevan.handheldamr.utilities.deleteRecursive

import java.io.File

import org.jetbrains.anko.alert

/**
 * A fragment listing the worker's projects.
 */
class ProjectFragment : Fragment() {

  /**
   * Read in onCreate from the arguments. If arguments exist without the key, getInt gives 0, and 0
   * still selects the single-column linear layout.
   */
  private var columnCount = 1

  /**
   * Set on every tap before the status check, so an inactive project still overwrites it even
   * though User is not updated.
   */
  internal var project_type = ""

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    arguments?.let {
      columnCount = it.getInt(ARG_COLUMN_COUNT)
    }
  }

  override fun onCreateView(
      inflater: LayoutInflater, container: ViewGroup?,
      savedInstanceState: Bundle?): View? {
    // Inflate the layout for this fragment
    val parent_view = inflater.inflate(R.layout.fragment_projects, container, false) as ViewGroup
    val project_layout = parent_view.findViewById<LinearLayout>(R.id.projects_layout)

    val view = parent_view.findViewById<RecyclerView>(R.id.list)
    // Captured once when the view is built; the dynamic session URL later uses this value, not
    // whatever User holds at tap time.
    val pin = User.workerId
    view.addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))

    setupToolbar(project_layout)

    User.removeTaskId()

    val logoutButton = parent_view.findViewById<TextView>(R.id.projects_logout)
    // Adds the login screen to the back stack, unlike the toolbar's close button, so Back returns
    // to this list.
    logoutButton.setOnClickListener {
      activity?.supportFragmentManager?.beginTransaction()
          ?.replace(R.id.view_container, WorkerLoginFragment())
          ?.addToBackStack(null)
          ?.commit()
    }
    // Set the adapter
    if (view is RecyclerView) {
      // Inside with(view), unqualified context, adapter and layoutManager resolve to the
      // RecyclerView's members, including inside the click listeners below.
      with(view) {
        // For example, a columnCount of 3 gives a three-column grid, while 1 or less gives a
        // vertical list.
        layoutManager = when {
          columnCount <= 1 -> LinearLayoutManager(context)
          else -> GridLayoutManager(context, columnCount)
        }

        // Placeholder so the list has an adapter before the network reply arrives; its clicks do
        // nothing.
        adapter = ProjectsAdapter(emptyList(), object : ProjectsAdapter.IKotlinItemClickListener {
          override fun onItemClickListener(position: Int) {

          }
        })
        setHasFixedSize(true)

        val apiurl = "https://collect.example/amr/v6/projects"
        // The callback replaces the adapter, and the click position indexes the same projects list
        // the new adapter was built from.
        val getProjectsTask = GetProjects(activity!!, apiurl, { projects: List<Project> ->
            adapter = ProjectsAdapter(projects, object : ProjectsAdapter.IKotlinItemClickListener {
              override fun onItemClickListener(position: Int) {
                val project_item: Project = projects.get(position)
                val project_id = project_item.project_id
                project_type = project_item.type
                // Only active projects can be opened
                if ("ACTIVE" != project_item.connect_project_status) {
                  // Any status other than exactly "ACTIVE" shows the dialog and stops here, so
                  // nothing is opened or downloaded.
                  if (context != null)
                    (context as Context).alert(R.string.qualification_error_message, R.string.qualification_error_title) {
                      positiveButton(android.R.string.ok) {}
                    }.show()
                  return
                }

                User.setProjectType(project_type)

                // Only the exact type "dynamic" requests a session and script; every other type,
                // including empty, opens the task list.
                if (project_type == "dynamic") {
                  val apiurl = "https://collect.example/amr/v6/pins/$pin/sessions"
                  val email = User.email.toString()
                  val api_params = listOf("projectID" to project_id, "email" to email)
                  val device_info = listOf("app_version" to DeviceUtilities.getAppBuildVersion(context), "os" to "android")
                  // The callback adds the email captured above, which the session response does
                  // not return, before handing off to downloadScript.
                  val downloadScriptAct = DownloadScriptAct(activity!!, apiurl, api_params, device_info, { pin: String, projectId: String, projectNum: String, projectName: String, scriptUrl: String, language: String ->
                    downloadScript(pin, projectId, projectNum, projectName, scriptUrl, email, language)
                  })

                  downloadScriptAct.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
                } else {
                  val myFragment = TaskFragment.newInstance(1, project_id)
                  // Not added to the back stack, so Back from the task list does not return to
                  // this fragment.
                  activity?.supportFragmentManager?.beginTransaction()
                      ?.replace(R.id.view_container, myFragment)
                      ?.commit()
                }
              }
            })
        })

        getProjectsTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
      }
    }
    return parent_view
  }

  private fun setupToolbar(project_layout: LinearLayout) {
    // Reuses the activity's toolbar when there is one; otherwise it builds one and inserts it at
    // index 0 so it sits above the list. Throws if the fragment has no activity.
    var toolbar = activity!!.findViewById<Toolbar>(R.id.toolbar)

    if (toolbar == null) {
      toolbar = Toolbar(context)
      toolbar.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
      toolbar.setBackgroundColor(resources.getColor(R.color.colorPrimary))
      toolbar.setTitleTextColor(resources.getColor(R.color.whiteOpaque))
      toolbar.visibility = View.VISIBLE
      project_layout.addView(toolbar, 0)
    }

    toolbar.setNavigationIcon(R.drawable.ic_close_black_24dp)
    toolbar.setTitle(R.string.menu_projects)
    // Goes back to the login screen without a back-stack entry, unlike the logout text.
    toolbar.setNavigationOnClickListener {
      activity?.getSupportFragmentManager()!!.beginTransaction()
          .replace(R.id.view_container, WorkerLoginFragment())
          .commit()
    }
  }


  override fun onDetach() {
    super.onDetach()
  }

  companion object {

    const val ARG_COLUMN_COUNT = "column-count"

    /**
     * The column count travels in the arguments so onCreate can read it back after the fragment is
     * recreated.
     */
    @JvmStatic
    fun newInstance(columnCount: Int) =
        ProjectFragment().apply {
          arguments = Bundle().apply {
            putInt(ARG_COLUMN_COUNT, columnCount)
          }
        }
  }
}

/**
 * Does nothing if the fragment has no context. Otherwise it empties and recreates the resources
 * folder, so each download starts from an empty directory. The same path is passed to both the
 * downloader and User.login.
 */
internal fun Fragment.downloadScript(pin:String, projectId: String, projectNum: String, projectName: String, scriptUrl: String, email: String, language: String) {
  context?.let { context ->
    val appContext = context.applicationContext
    val resource_path = File("${appContext.filesDir}/AMR_DATA/resources")
    if (resource_path.exists()) {
      deleteRecursive(resource_path)
    }
    resource_path.mkdirs()
    val path = resource_path.getAbsolutePath()
    val headers = listOf("projectID" to projectId)

    val scriptDownloader = ScriptDownloader(context, scriptUrl, headers, pin, path, {
      User.login(email, pin, projectId, projectNum, projectName, path, language)
      // Inside MainActivity the session is started in place; from any other host MainActivity is
      // launched and the current activity finished with a fade. A fragment the user has left by
      // then has no host and starts nothing.
      if (activity is MainActivity) {
        (activity as MainActivity).initSession()
      } else if (activity != null) {
        val intent = Intent(context, MainActivity::class.java)
        startActivity(intent)
        activity?.finish()
        // Called after finish so the fade applies to leaving this activity and showing
        // MainActivity.
        activity?.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
      }
    })
    scriptDownloader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
  }
}
