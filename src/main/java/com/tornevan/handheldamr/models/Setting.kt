/*
 * Wraps one named settings group as a JSONObject and reads typed values from it without throwing.
 * Every getter catches any exception, so a missing key or a value of the wrong type gives null
 * from the object and list getters. getInt and getDouble give 0 or 0.0 instead, which a caller
 * cannot tell apart from a stored zero.
 */
package com.tornevan.handheldamr.models

import org.json.JSONArray
import org.json.JSONObject

class Setting(var key: String, var properties: JSONObject) {

    operator fun get(name: String): Any? {
        return try {
            properties.get(name)
        } catch (e: Exception) {
            null
        }
    }

    fun getString(name: String): String? {
        return try {
            properties.getString(name)
        } catch (e: Exception) {
            null
        }
    }

    fun getInt(name: String): Int {
        return try {
            properties.getInt(name)
        } catch (e: Exception) {
            0
        }
    }

    fun getDouble(name: String): Double {
        return try {
            properties.getDouble(name)
        } catch (e: Exception) {
            0.0
        }
    }

    fun getStringList(name: String): List<String>? {
        return try {
            val arr: JSONArray = properties.getJSONArray(name)
            val list: MutableList<String> = ArrayList()
            val len = arr.length()
            for (i in 0 until len) {
                list.add(arr.getString(i))
            }
            list
        } catch (e: Exception) {
            null
        }
    }

    /**
     * One element that cannot be read as an int makes the whole result null, not a partial array.
     */
    fun getList(name: String): IntArray? {
        return try {
            val arr: JSONArray = properties.getJSONArray(name)
            val list = IntArray(arr.length())
            val len = arr.length()
            for (i in 0 until len) {
                list[i] = arr.getInt(i)
            }
            list
        } catch (e: Exception) {
            null
        }
    }
}
