/*
 * Routes at launch: a logged-in User goes to MainActivity and anyone else to WorkerLoginActivity.
 * The splash then finishes, so Back does not return to it, with a fade between screens.
 */
package com.tornevan.handheldamr

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import com.tornevan.handheldamr.models.User
import org.jetbrains.anko.intentFor

class SplashActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        if (User.isLoggedIn()) {
            startActivity(intentFor<MainActivity>().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        } else {
            startActivity(intentFor<WorkerLoginActivity>())
        }

        finish()

        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }
}
