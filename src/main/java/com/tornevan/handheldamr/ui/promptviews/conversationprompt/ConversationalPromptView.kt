/*
 * Shows a conversation prompt as a two-tab pager, with a recording tab and a history tab, and
 * implements the interfaces those tab classes declare. onCreate fetches the prompt from
 * promptViewInterface, so it must run before onCreateView or any accessor that reads `prompt`.
 * addFile and deleteFile change the prompt's file list and then notify the adapter; because
 * getItemPosition returns POSITION_NONE, the pager rebuilds its tab fragments so they show the new
 * list. submitAll asks for confirmation before submitting the files and handing the prompt back,
 * and the zoom overrides pass the new text size on to the recording tab's web view.
 */
package com.tornevan.handheldamr.ui.promptviews.conversationprompt

import android.app.AlertDialog
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewPager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import com.tornevan.handheldamr.R
import com.tornevan.handheldamr.models.prompts.ConversationFile
import com.tornevan.handheldamr.models.prompts.ConversationPrompt
import com.tornevan.handheldamr.ui.promptviews.PromptView
import org.jetbrains.anko.alert

// total number of tabs
private const val TOTAL_TABS = 2

class ConversationalPromptView : PromptView(), RecordingTab.RecordingInterface, ConvoHistoryTab.ConversationHistoryInterface {

    override var webView : WebView? = null
    private lateinit var viewPager: ViewPager
    private lateinit var prompt : ConversationPrompt
    private lateinit var adapter : TabAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The unchecked cast throws if the interface is null or returns another prompt type, so
        // this view works only for conversation prompts.
        prompt = promptViewInterface?.getPrompt() as ConversationPrompt
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_prompt_conversation, container, false) as ViewGroup
        // The child fragment manager is used because the tabs are nested inside this fragment.
        adapter = TabAdapter(childFragmentManager)
        viewPager = view.findViewById<ViewPager>(R.id.pager)
        viewPager.adapter = adapter
        val tabLayout = view.findViewById<TabLayout>(R.id.tab_layout)
        tabLayout.setupWithViewPager(viewPager)
        return view
    }


    override val promptText: String
        get() = prompt.content

    override fun onButtonPressed(v: View) {

    }

    override val recordingPath: String
        get() = prompt.tempPath

    override val files: MutableList<ConversationFile>
        get() = prompt.files

    override fun addFile(recordingPath: String, speakerNum: Int, duration: Long?, rms: Double?) {
        prompt.addFile(recordingPath, speakerNum, duration, rms)
        // Notifying the adapter, together with POSITION_NONE, makes the tabs rebuild and list the
        // new file.
        adapter.notifyDataSetChanged()
    }

    override fun deleteFile(index: Int) {
        prompt.removeFile(index)
        adapter.notifyDataSetChanged()
    }



    inner class TabAdapter(fm : FragmentManager) : FragmentPagerAdapter(fm) {


        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> RecordingTab()
                1 -> ConvoHistoryTab()
                else -> {
                    throw Exception()
                }
            }
        }

        override fun getItemPosition(obj: Any): Int {
            // Returning POSITION_NONE for every item makes notifyDataSetChanged discard and
            // recreate both tabs instead of keeping stale ones.
            return PagerAdapter.POSITION_NONE
        }

        override fun getPageTitle(position: Int): CharSequence {
            // Generate title based on item position
            return when (position) {
                0 -> "Record Conversation"
                1 -> "History"
                else -> {
                    throw Exception()
                }
            }
        }

        override fun getCount(): Int {
            return TOTAL_TABS
        }

    }

    override fun allowSubmitAll(): Boolean {
        // Submitting is allowed only once at least one file exists.
        return prompt.files.size > 0
    }

    override fun submitAll() {
        context?.let {
            val dialog = it.alert(R.string.confirm_submit_text) {
                title = getString(R.string.confirm_submit)
                // The builder's handlers are empty; the real ones are attached in the show
                // listener so the buttons can be disabled before anything is submitted.
                positiveButton(R.string.submit) {}
                negativeButton(R.string.cancel) {}
                isCancelable = false
            }.build() as AlertDialog
            dialog.setOnShowListener { shownDialog ->
                val btnPositive = (shownDialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE)
                val btnNegative = shownDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                btnPositive.setOnClickListener {
                    // Disabling both buttons keeps a second tap from submitting twice.
                    btnPositive.isEnabled = false
                    btnNegative.isEnabled = false
                    // The files are submitted on the prompt before the prompt is passed to
                    // submitPrompt.
                    prompt.submitFiles()
                    dialog.dismiss()
                    promptViewInterface?.submitPrompt(prompt)
                }
                btnNegative.setOnClickListener {
                    dialog.dismiss()
                }
            }
            dialog.show()
        }
    }

    override fun zoomIn() : Int {
        val textZoom = super.zoomIn()
        // This assumes the recording tab is the first child fragment; if it is not, the safe cast
        // yields null and only this view's zoom changes.
        val recordingTab = childFragmentManager.fragments[0] as? RecordingTab
        recordingTab?.webView?.settings?.textZoom = textZoom
        return textZoom
    }

    override fun zoomOut() : Int {
        val textZoom = super.zoomOut()
        val recordingTab = childFragmentManager.fragments[0] as? RecordingTab
        recordingTab?.webView?.settings?.textZoom = textZoom
        return textZoom
    }
}
