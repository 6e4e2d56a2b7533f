package app.fenbevo.useless

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import java.time.LocalTime

class MainActivity : ComponentActivity() {
    private lateinit var book: Notebook
    private var night by mutableStateOf(false)
    private val clockReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) = refreshDaylight()
    }

    private val updates by lazy { ViewModelProvider(this)[AppUpdates::class.java] }

    private fun refreshDaylight() {
        // Night runs from 18:00 to 05:59 local time, so 17:59 is day and 18:00 is night.
        night = LocalTime.now().hour.run { this < 6 || this >= 18 }
    }

    override fun onStart() {
        super.onStart()
        // Ticks are not received while stopped, so recompute before listening again.
        refreshDaylight()
        ContextCompat.registerReceiver(
            this, clockReceiver,
            IntentFilter().apply {
                // TIME_TICK arrives each minute; the other two cover manual clock and time zone
                // changes.
                addAction(Intent.ACTION_TIME_TICK)
                addAction(Intent.ACTION_TIME_CHANGED)
                addAction(Intent.ACTION_TIMEZONE_CHANGED)
            },
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
        updates.checkForUpdate(false)
        (application as UselessApp).tracker.foreground()
    }

    override fun onStop() {
        unregisterReceiver(clockReceiver)
        // A rotation or other configuration change does not count as going to the background.
        if (!isChangingConfigurations) (application as UselessApp).tracker.background()
        super.onStop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (application as UselessApp).tracker.foreground()
        book = ViewModelProvider(this)[Notebook::class.java]
        // After recreation the intent was already handled, so it is not opened twice.
        if (savedInstanceState == null) {
            if (Snapshots.requested(intent.extras)) stage(book, intent.extras!!) else openIntent(book, intent)
        }
        enableEdgeToEdge()
        setContent { NotebookApp(book, updates, night) }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Keeps the intent returned by getIntent in step with the one just opened.
        setIntent(intent)
        openIntent(book, intent)
    }

    override fun onRestart() {
        super.onRestart()
        // Today may be stale after the app was stopped.
        if (book.screen.name == "Today") book.refresh()
    }

}
