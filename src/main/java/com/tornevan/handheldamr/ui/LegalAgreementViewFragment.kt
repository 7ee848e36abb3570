/*
 * Inflates the agreement layout for reading and gives it a titled toolbar whose back arrow pops
 * the back stack, using setupBackToolbar.
 */
package com.tornevan.handheldamr.ui

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.tornevan.handheldamr.R

/**
 * The legal agreement, read only, opened from About.
 */
class LegalAgreementViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root = inflater.inflate(R.layout.fragment_legal_agreement_view, container, false) as ViewGroup
        setupBackToolbar(root.findViewById(R.id.legal_agreement_view_layout), R.string.legal_agreement_title)
        return root
    }
}
