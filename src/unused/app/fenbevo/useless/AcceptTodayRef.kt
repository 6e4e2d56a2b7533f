/*
 * Binds a Notebook receiver into a one-argument function object from JSONObject to Unit, carrying
 * reflection metadata that names acceptToday.
 */
package app.fenbevo.useless

import kotlin.jvm.internal.FunctionReferenceImpl
import org.json.JSONObject

// Function reference to Notebook.acceptToday(JSONObject).
private class AcceptTodayRef(receiver: Any) : FunctionReferenceImpl(1, receiver, Notebook::class.java, "acceptToday", "acceptToday(Lorg/json/JSONObject;)V", 0), Function1<JSONObject, Unit> {
    /**
     * The receiver is cast back to Notebook on every call, so a receiver of another type throws
     * ClassCastException here.
     */
    override fun invoke(json: JSONObject) { (receiver as Notebook).acceptToday(json) }
}
