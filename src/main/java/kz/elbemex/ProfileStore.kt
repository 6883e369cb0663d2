/*
 * Keeps one profile in private SharedPreferences. load gives empty strings for missing keys, and
 * save trims the name and age but stores the diagnosis as given.
 */
package kz.elbemex

import android.content.Context

object ProfileStore {
    private fun p(c: Context) =
        c.applicationContext.getSharedPreferences("elbemex_profile", Context.MODE_PRIVATE)

    fun load(c: Context): Profile {
        val s = p(c)
        return Profile(
            s.getString("name", "") ?: "",
            s.getString("age", "") ?: "",
            s.getString("dx", "") ?: "",
        )
    }

    fun save(c: Context, pr: Profile) {
        p(c).edit()
            .putString("name", pr.name.trim())
            .putString("age", pr.age.trim())
            .putString("dx", pr.diagnosis)
            .apply()
    }
}
