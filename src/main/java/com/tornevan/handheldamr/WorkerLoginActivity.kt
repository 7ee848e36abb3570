package com.tornevan.handheldamr

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.tornevan.handheldamr.ui.WorkerLoginFragment

class WorkerLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_worker_login)
        // Runs on every creation, including recreation, so the container always ends up with a
        // fresh WorkerLoginFragment.
        supportFragmentManager.beginTransaction()
            .replace(R.id.view_container, WorkerLoginFragment()).commit()
    }

}
