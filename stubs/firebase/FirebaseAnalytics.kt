// Stand-in for Firebase Analytics (an analytics service that no registry serves here): the app only
// creates its instance, so this keeps that call and sends nothing anywhere.
package com.google.firebase.analytics

import android.content.Context

class FirebaseAnalytics private constructor() {
    companion object {
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = FirebaseAnalytics()
    }
}
