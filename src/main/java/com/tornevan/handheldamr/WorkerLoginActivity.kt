package com.tornevan.handheldamr

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.tornevan.handheldamr.ui.WorkerLoginFragment

class WorkerLoginActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_worker_login)
        // Only on the first creation: a recreated activity gets its fragments back from the saved
        // state.
        if (savedInstanceState == null) supportFragmentManager.beginTransaction()
            .replace(R.id.view_container, WorkerLoginFragment()).commit()
    }

}
