/*
 * Keeps strings in a private SharedPreferences file named SharePayed; puts are applied
 * asynchronously, and an absent key reads back as null.
 */
package com.gallabex.shouxie

import android.content.Context

object SharePayed {

    private fun prefs(context: Context) =
            context.getSharedPreferences("SharePayed", Context.MODE_PRIVATE)

    fun putString(key: String, value: String, context: Context) {
        prefs(context).edit().putString(key, value).apply()
    }

    fun getString(key: String, context: Context): String? {
        return prefs(context).getString(key, null)
    }
}
