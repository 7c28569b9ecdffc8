package com.jaltetia.app

import ai.onnxruntime.OrtEnvironment
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The start, with Robolectric as the host: mvn -B test -Dtest=Launch -Dphoto=FILE [-Dvia=camera] (README). */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun run() {
        val activity = started()
        activity.count(System.getProperty("via") == "camera", File(System.getProperty("photo")))
        println("${activity.text(R.id.tvStatus)}\n${activity.text(R.id.tvCount)}\n${ShadowToast.getTextOfLatestToast() ?: ""}")
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Runs the main looper until done() holds, for at most ms. */
fun idleUntil(ms: Long = 60_000, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + ms
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return done()
}

/** Starts MainActivity, from state if given, waiting for its model; beforeTheModel runs while the load waits for OrtEnvironment's lock. */
fun started(state: Bundle? = null, beforeTheModel: (MainActivity) -> Unit = {}): MainActivity {
    val activity = synchronized(OrtEnvironment::class.java) {
        Robolectric.buildActivity(MainActivity::class.java).run { if (state == null) setup() else setup(state) }.get().also(beforeTheModel)
    }
    idleUntil { activity.text(R.id.tvStatus) != activity.getString(R.string.status_loading) }
    return activity
}

/** Taps a button and answers what it starts as the picker or camera would, by deliver if given. */
fun Activity.answer(camera: Boolean, result: Int, photo: File?, deliver: (Intent, Intent?) -> Unit = { i, data -> shadowOf(this).receiveResult(i, result, data) }): Intent? {
    findViewById<TextView>(if (camera) R.id.btnCamera else R.id.btnGallery).performClick()
    val intent = shadowOf(this).nextStartedActivityForResult?.intent ?: return null
    val target = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
    if (target != null && photo != null) contentResolver.openOutputStream(target)!!.use { it.write(photo.readBytes()) }
    val picked = if (target == null && photo != null) Intent().setData(Uri.fromFile(photo)) else null
    deliver(intent, picked)
    return intent
}

fun Activity.count(camera: Boolean, photo: File) = answer(camera, Activity.RESULT_OK, photo).also {
    idleUntil { text(R.id.tvStatus) != getString(R.string.status_running) }
}
