package app.fenbevo.useless

import android.content.Context
import java.util.UUID
import org.json.JSONObject

// The stored session (device id, user, token) in the app's private preferences.
class Vault(context: Context) {
    private val store = context.getSharedPreferences("vault", Context.MODE_PRIVATE)

    /**
     * With nothing stored yet, [first] runs and a new session holding a fresh device id is saved.
     */
    fun read(first: () -> Unit): JSONObject {
        store.getString("session", null)?.let { return JSONObject(it) }
        first()
        return obj("device" to UUID.randomUUID().toString()).also(::save)
    }

    fun save(session: JSONObject) {
        store.edit().putString("session", session.toString()).apply()
    }
}
