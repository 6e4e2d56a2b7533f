package app.fenbevo.useless

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.InfiniteAnimationPolicy
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.platform.WindowRecomposerPolicy
import androidx.compose.ui.platform.createLifecycleAwareWindowRecomposer
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import kotlinx.coroutines.awaitCancellation
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubs.cloud.CloudStandIn
import java.time.Duration

/** Test helpers: starts the cloud stand-in and MainActivity, reads and taps the Compose screen. */
object Screens {
    @OptIn(InternalComposeUiApi::class)
    fun start(reset: Boolean = true, intent: Intent? = null): ActivityController<MainActivity> {
        CloudStandIn.start()
        if (reset) {
            // The clock stays as the test set it; failures of a test before do not.
            CloudStandIn.reset()
            CloudStandIn.down = false; CloudStandIn.failStatus = null
        }
        allowPatch()
        // The view model factory is a static holding the first test's Application; each test has its own.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        // Indeterminate progress and popups ask for frames forever; park them as compose-ui-test does.
        WindowRecomposerPolicy.setFactory { view ->
            view.createLifecycleAwareWindowRecomposer(AndroidUiDispatcher.CurrentThread + Parked)
        }
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().also { settle() }
    }

    /** Android's HttpURLConnection sends PATCH; the JDK's refuses it unless told the method. */
    @Suppress("UNCHECKED_CAST")
    private fun allowPatch() {
        val field = java.net.HttpURLConnection::class.java.getDeclaredField("methods")
        val unsafe = sun.misc.Unsafe::class.java.getDeclaredField("theUnsafe")
            .apply { isAccessible = true }.get(null) as sun.misc.Unsafe
        val base = unsafe.staticFieldBase(field)
        val offset = unsafe.staticFieldOffset(field)
        val methods = unsafe.getObject(base, offset) as Array<String>
        if ("PATCH" !in methods) unsafe.putObject(base, offset, methods + "PATCH")
    }

    private object Parked : InfiniteAnimationPolicy {
        override suspend fun <R> onInfiniteOperation(block: suspend () -> R): R = awaitCancellation()
    }

    /** Runs the main looper and lets background work land, until [done] holds or time runs out. */
    fun waitFor(what: String = "condition", seconds: Long = 20, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + seconds * 1_000_000_000
        while (System.nanoTime() < end) {
            pump()
            if (done()) return true
            Thread.sleep(10)
        }
        throw AssertionError("timed out waiting for $what; screen: ${texts()}")
    }

    fun pump() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(3) {
            looper.idleFor(Duration.ofMillis(16))
            // No draw pass runs here, so lazy lists would stay empty without an explicit layout.
            roots().forEach { it.measureAndLayoutForTest() }
        }
    }

    fun settle() {
        // Lets loads that run on Dispatchers.IO reach the screen.
        repeat(30) { pump(); Thread.sleep(10) }
    }

    /** Every window's root view: the activity, dialogs, sheets and popups. */
    @Suppress("UNCHECKED_CAST")
    private fun roots(): List<ViewRootForTest> {
        val global = Class.forName("android.view.WindowManagerGlobal")
        val instance = global.getMethod("getInstance").invoke(null)
        val views = global.getDeclaredField("mViews").apply { isAccessible = true }.get(instance) as List<View>
        val found = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) found += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        views.toList().forEach(::walk)
        return found
    }

    fun nodes(): List<SemanticsNode> = roots().flatMap { it.semanticsOwner.getAllSemanticsNodes(false) }

    private fun SemanticsNode.label(): String = listOfNotNull(
        config.getOrNull(SemanticsProperties.Text)?.joinToString(" ") { it.text },
        config.getOrNull(SemanticsProperties.EditableText)?.text,
        config.getOrNull(SemanticsProperties.ContentDescription)?.joinToString(" "),
    ).joinToString(" ")

    fun texts(): List<String> = nodes().map { it.label() }.filter { it.isNotBlank() }

    fun shows(text: String) = texts().any { text in it }

    fun tags(): List<String> = nodes().mapNotNull { it.config.getOrNull(SemanticsProperties.TestTag) }

    /** Taps the first node whose text or tag holds [text], or its nearest clickable ancestor. */
    fun tap(text: String) {
        val node = nodes().firstOrNull { n -> text in n.label() || n.config.getOrNull(SemanticsProperties.TestTag) == text }
            ?: throw AssertionError("no '$text' on screen: ${texts()}")
        var target: SemanticsNode? = node
        while (target != null && target.config.getOrNull(SemanticsActions.OnClick) == null) target = target.parent
        val click = target?.config?.getOrNull(SemanticsActions.OnClick)?.action
            ?: throw AssertionError("'$text' is not clickable")
        click()
        settle()
    }

    fun type(tag: String, value: String) {
        val node = nodes().first { it.config.getOrNull(SemanticsProperties.TestTag) == tag || tag in it.label() }
        node.config[SemanticsActions.SetText].action!!(androidx.compose.ui.text.AnnotatedString(value))
        settle()
    }

    /** The app's stored session (Vault). */
    fun session() = org.json.JSONObject(
        org.robolectric.RuntimeEnvironment.getApplication()
            .getSharedPreferences("vault", android.content.Context.MODE_PRIVATE).getString("session", null)!!
    )

    /** Calls the stand-in directly (setup and checks), by default with the app's own session. */
    fun call(method: String, path: String, body: String? = null, token: String? = session().getString("token")): org.json.JSONObject {
        val c = java.net.URL("https://service.example/v1$path").openConnection() as java.net.HttpURLConnection
        c.requestMethod = method
        if (token != null) c.setRequestProperty("Authorization", "Bearer $token")
        c.setRequestProperty("X-Useless-TZ", "UTC")
        if (body != null) { c.doOutput = true; c.outputStream.use { it.write(body.toByteArray()) } }
        val status = c.responseCode
        val text = (if (status < 300) c.inputStream else c.errorStream).bufferedReader().use { it.readText() }
        check(status < 300) { "$method $path: $status $text" }
        return org.json.JSONObject(text)
    }

    /** Signs the session in by email on the stand-in, with the code from its outbox (setup only). */
    fun signIn(email: String, token: String = session().getString("token")) {
        call("POST", "/auth/email", """{"email":"$email"}""", token)
        call("POST", "/auth/email/verify", """{"email":"$email","code":"${stubs.cloud.CloudStandIn.lastCode(email)}"}""", token)
    }

    /** Leaves the app and comes back to it, as a person does from the launcher. */
    fun comeBack(app: ActivityController<MainActivity>) {
        app.pause().stop()
        settle()
        app.restart().start().resume()
    }
}
