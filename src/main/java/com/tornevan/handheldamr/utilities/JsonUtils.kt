/*
 * Turns JSON text into plain Kotlin maps and lists, recursing through nested objects and arrays so
 * that callers never handle org.json container types.
 */
package com.tornevan.handheldamr.utilities

import org.json.JSONArray
import org.json.JSONObject

fun parseJSONObject(str: String?): Map<String, Any>
{
    // Null, empty or whitespace-only text yields an empty map instead of a parse error.
    if(str == null || str.trim { it <= ' ' }.isEmpty())
        return hashMapOf()

    return parseJSONObject(JSONObject(str))
}

fun parseJSONArray(str: String?): List<Any>
{
    if(str == null || str.trim { it <= ' ' }.isEmpty())
        return arrayListOf()

    return parseJSONArray(JSONArray(str))
}

fun parseJSONObject(obj: JSONObject): Map<String, Any>
{
    val map = hashMapOf<String, Any>()
    obj.keys().forEach { key ->
        val value = obj[key]
        // Leaf values, including JSONObject.NULL, are stored exactly as org.json returned them.
        when (value)
        {
            is JSONObject -> map[key] = parseJSONObject(value)
            is JSONArray -> map[key] = parseJSONArray(value)
            else -> map[key] = value
        }
    }

    return map
}

fun parseJSONArray(arr: JSONArray): List<Any>
{
    val list = arrayListOf<Any>()

    // For an empty array the range 0..-1 is empty, so the result is an empty list.
    for(i in (0..arr.length()-1))
    {
        val value = arr[i]
        when(value)
        {
            is JSONArray -> list.add(parseJSONArray(value))
            is JSONObject -> list.add(parseJSONObject(value))
            else -> list.add(value)
        }
    }

    return list
}
