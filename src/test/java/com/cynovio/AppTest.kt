package com.cynovio

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.cynovio.api.ApiClient
import com.cynovio.database.AppSetting
import com.cynovio.database.CynoVioDatabase
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import formserver.FormServer
import java.io.File
import java.nio.file.Files

/**
 * What the tests share: WorkManager started as its test helper does, a fresh database for each
 * test, waiting for Room's threads, and the texts a screen shows.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val db: CynoVioDatabase get() = CynoVioDatabase.getInstance(app)

    @Before
    fun startHost() {
        // A device has an ANDROID_ID; Robolectric's settings start without one.
        android.provider.Settings.Secure.putString(app.contentResolver, android.provider.Settings.Secure.ANDROID_ID, "robolectric-device")
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
    }

    /** The stand-in form server's data folder, and the server once a test starts it. */
    val serverData: File by lazy { Files.createTempDirectory("form-server").toFile() }
    private var started: FormServer? = null
    val server: FormServer
        get() = started ?: FormServer(0, mapOf("enumerator" to "secret"), File("stubs/forms"), serverData).start()
            .also { started = it }

    /** Stores the server's URL and a token it issued, as a login would. */
    fun loggedIn() {
        val token = runBlocking { ApiClient.getApi(server.url).login("enumerator", "secret") }.body()!!.access_token!!
        settings("server_url" to server.url, "auth_token" to token)
    }

    @After
    fun closeDatabase() {
        started?.stop()
        val instance = CynoVioDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (instance.get(null) as CynoVioDatabase?)?.close()
        instance.set(null, null)
    }

    fun <T> dao(block: suspend CynoVioDatabase.() -> T): T = runBlocking { db.block() }

    fun settings(vararg pairs: Pair<String, String>) = dao { pairs.forEach { settingsDao().set(AppSetting(it.first, it.second)) } }

    /** Runs the main looper until the condition holds, as Room and the network answer on other threads. */
    fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    fun texts(activity: Activity) = visibleTexts(activity.window.decorView)

    fun dialogTexts(): List<String> = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
        ?.let { visibleTexts(it.window!!.decorView) } ?: emptyList()
}

/** The texts of the visible TextViews under view, top to bottom. */
fun visibleTexts(view: View): List<String> = when {
    view.visibility != View.VISIBLE -> emptyList()
    view is ViewGroup -> (0 until view.childCount).flatMap { visibleTexts(view.getChildAt(it)) }
    view is TextView -> listOfNotNull(view.text?.toString()?.takeIf { it.isNotBlank() })
    else -> emptyList()
}
