/*
 * Holds app-wide objects that are built lazily on first use: the catalog labels plus Cloud,
 * Tracker and Library, where the last two share the single Cloud.
 */
package app.fenbevo.useless

import android.app.Application
import org.json.JSONObject

class UselessApp : Application() {
    /** zh-Hans values from Catalog.xcstrings in assets, keyed by source string;
     *  keys without a translation map to themselves. */
    val catalogLabels: Map<String, String> by lazy {
        val text = assets.open("Catalog.xcstrings").bufferedReader().use { it.readText() }
        val strings = JSONObject(text).getJSONObject("strings")
        buildMap {
            for (key in strings.keys()) {
                // If any level of the lookup chain is missing, the result is null and the entry
                // falls back to key. optString also returns key when stringUnit has no value
                // field.
                put(
                    key,
                    strings.getJSONObject(key)
                        .optJSONObject("localizations")
                        ?.optJSONObject("zh-Hans")
                        ?.optJSONObject("stringUnit")
                        ?.optString("value", key)
                        ?: key,
                )
            }
        }
    }
    val cloud: Cloud by lazy { Cloud(this, ReadingCache(this)) }
    val tracker: Tracker by lazy { Tracker(this, cloud) }
    val library: Library by lazy { Library(cloud) }
}
