package com.tornevan.handheldamr.models

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.tornevan.handheldamr.MainApplication

/**
 * Stores user credentials and settings in shared preferences after log in.
 */
object User {
    private const val PREFS_NAME = "AMRPrefs"
    private const val PIN_KEY = "pin"
    private const val EMAIL_KEY = "email"
    private const val PROJECT_ID_KEY = "projectID"
    private const val PROJECT_NUM_KEY = "projectNumber"
    private const val PROJECT_NAME_KEY = "projectName"
    private const val RESOURCE_PATH_KEY = "resourcePath"
    private const val ALLOW_MOBILE_DATA_KEY = "useMobile"
    private const val SKIP_INFO_SHOWN_KEY = "skipInfo"
    private const val TOKEN_KEY = "token"
    private const val WORKER_ID_KEY = "workerId"
    private const val PROJECT_TYPE_KEY = "projectType"
    private const val TASK_ID = "taskId"
    private const val LANGUAGE_KEY = "language"

    /**
     * Read once when the object is first used, so MainApplication must already exist by then.
     * Every accessor below treats a null store as "nothing stored".
     */
    private val sharedPrefs: SharedPreferences? = MainApplication.instance
            .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Stores user credentials on [login].
     * @param email The user's email given at login.
     * @param pin The user's PIN given at login.
     * @param projectId The ID of the project last selected.
     * @param projectNum The number of the project last selected.
     * @param projectName The name of the project last selected.
     * @param resourcePath The path to the local resources of the project last
     * selected.
     * @param language The language last selected.
     * @param allowMobileData Whether to allow reliance on mobile data or not.
     */
    fun login(
            email: String,
            pin: String,
            projectId: String,
            projectNum: String,
            projectName: String,
            resourcePath: String,
            language: String,
            allowMobileData: Boolean = false
    ) {
        // The androidx edit block applies asynchronously by default. Later reads in this process
        // still see the new values. Token, worker id, project type and task id are not touched
        // here.
        sharedPrefs?.edit {
            putString(PIN_KEY, pin)
            putString(EMAIL_KEY, email)
            putString(PROJECT_ID_KEY, projectId)
            putString(PROJECT_NUM_KEY, projectNum)
            putString(PROJECT_NAME_KEY, projectName)
            putString(RESOURCE_PATH_KEY, resourcePath)
            putBoolean(ALLOW_MOBILE_DATA_KEY, allowMobileData)
            // Reset on every login so the skip info box is shown again in the new session.
            putBoolean(SKIP_INFO_SHOWN_KEY, false)
            putString(LANGUAGE_KEY, language)
        }
    }

    /**
     * Removes user credentials on [logout].
     */
    fun logout() {
        // Email, token, worker id, project type and task id survive logout. Removing the PIN alone
        // is enough to make isLoggedIn return false.
        sharedPrefs?.edit {
            remove(PIN_KEY)
            remove(PROJECT_ID_KEY)
            remove(PROJECT_NUM_KEY)
            remove(PROJECT_NAME_KEY)
            remove(RESOURCE_PATH_KEY)
            // With this key gone, isMobileDataAllowed reports true until login or one of the
            // setters writes it again.
            remove(ALLOW_MOBILE_DATA_KEY)
            remove(SKIP_INFO_SHOWN_KEY)
            remove(LANGUAGE_KEY)
        }
    }

    /**
     * Determines if the user has previously logged in successfully.
     */
    fun isLoggedIn(): Boolean =
            sharedPrefs != null &&
                    sharedPrefs.getString(PIN_KEY, null) != null &&
                    sharedPrefs.getString(EMAIL_KEY, null) != null &&
                    sharedPrefs.getString(PROJECT_ID_KEY, null) != null &&
                    sharedPrefs.getString(PROJECT_NUM_KEY, null) != null &&
                    sharedPrefs.getString(PROJECT_NAME_KEY, null) != null &&
                    sharedPrefs.getString(RESOURCE_PATH_KEY, null) != null &&
                    sharedPrefs.getString(LANGUAGE_KEY, null) != null
    /**
     * Gets the stored PIN.
     */
    val pin: String? get() = sharedPrefs?.getString(PIN_KEY, null)
    /**
     * Gets the stored email.
     */
    val email: String? get() = sharedPrefs?.getString(EMAIL_KEY, null)

    /**
     * Gets the ID of the project last selected.
     */
    val projectId: String? get() = sharedPrefs?.getString(PROJECT_ID_KEY, null)

    /**
     * Gets the number of the project last selected.
     */
    val projectNum: String? get() = sharedPrefs?.getString(PROJECT_NUM_KEY, null)

    /**
     * Gets the name of the project last selected.
     */
    val projectName: String? get() = sharedPrefs?.getString(PROJECT_NAME_KEY, null)

    /**
     * Gets the path to the local resources of the project last selected.
     */
    val resourcePath: String? get() = sharedPrefs?.getString(RESOURCE_PATH_KEY, null)

    /**
     * The default is "" rather than null, so a missing token reads as an empty string, never as
     * null.
     */
    val token: String? get() = sharedPrefs?.getString(TOKEN_KEY, "")

    /**
     * After removeWorkerId this returns "" rather than null, because that method stores an empty
     * string.
     */
    val workerId: String? get() = sharedPrefs?.getString(WORKER_ID_KEY, null)

    fun getProjectType(): String? = sharedPrefs?.getString(PROJECT_TYPE_KEY, null)

    val taskId: String? get() = sharedPrefs?.getString(TASK_ID, null)

    val language: String? get() = sharedPrefs?.getString(LANGUAGE_KEY, null)

    /**
     * Stores that mobile data may be used.
     */
    fun allowMobileData() {
        sharedPrefs?.edit {
            putBoolean(ALLOW_MOBILE_DATA_KEY, true)
        }
    }

    /**
     * Stores that mobile data may not be used.
     */
    fun disallowMobileData() {
        sharedPrefs?.edit {
            putBoolean(ALLOW_MOBILE_DATA_KEY, false)
        }
    }

    /**
     * Gets whether mobile data may be used; true when not yet stored.
     */
    fun isMobileDataAllowed(): Boolean =
            sharedPrefs?.getBoolean(ALLOW_MOBILE_DATA_KEY, true) ?: false

    /**
     * Whether the user has been given the info box when trying to skip a
     * prompt: true if the info has been previously shown.
     */
    var isSkipInfoShown: Boolean
        get() = sharedPrefs?.getBoolean(SKIP_INFO_SHOWN_KEY, false) ?: false
        set(hasShown) {
            sharedPrefs?.edit {
                putBoolean(SKIP_INFO_SHOWN_KEY, hasShown)
            }
        }

    fun storeToken(token: String) {
        sharedPrefs?.edit {
            putString(TOKEN_KEY, token)
        }
    }

    fun storeWorkerId(workId: String) {
        sharedPrefs?.edit {
            putString(WORKER_ID_KEY, workId)
        }
    }

    fun storeEmail(email: String) {
        sharedPrefs?.edit {
            putString(EMAIL_KEY, email)
        }
    }

    fun setProjectType(type: String) {
        sharedPrefs?.edit {
            putString(PROJECT_TYPE_KEY, type)
        }
    }

    fun removeToken() {
        sharedPrefs?.edit {
            remove(TOKEN_KEY)
        }
    }

    fun removeWorkerId() {
        sharedPrefs?.edit {
            // Stores "" instead of removing the key, so the key still exists afterwards.
            putString(WORKER_ID_KEY, "")
        }
    }

    fun setTaskId(taskId: String) {
        sharedPrefs?.edit {
            putString(TASK_ID, taskId)
        }
    }

    fun removeTaskId() {
        sharedPrefs?.edit {
            remove(TASK_ID)
        }
    }

    fun setLanguage(language: String) {
        sharedPrefs?.edit {
            putString(LANGUAGE_KEY, language)
        }
    }

    fun removeLanguage() {
        sharedPrefs?.edit {
            remove(LANGUAGE_KEY)
        }

    }
}
