package com.jaltetia.app

import ai.onnxruntime.OrtEnvironment
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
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
        val root = activity.window.decorView
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

/** Runs the main looper until done() holds, for at most 60 s. */
fun idleUntil(done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 60_000
    while (!done() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
    return done()
}

/** Starts MainActivity, waiting for its model; beforeTheModel runs while the load waits for OrtEnvironment's lock. */
fun started(beforeTheModel: (MainActivity) -> Unit = {}): MainActivity {
    val activity = synchronized(OrtEnvironment::class.java) {
        Robolectric.buildActivity(MainActivity::class.java).setup().get().also(beforeTheModel)
    }
    idleUntil { activity.text(R.id.tvStatus) != activity.getString(R.string.status_loading) }
    return activity
}

/** Taps a button and answers what it starts as the picker or camera would. */
fun Activity.answer(camera: Boolean, result: Int, photo: File?): Intent? {
    findViewById<TextView>(if (camera) R.id.btnCamera else R.id.btnGallery).performClick()
    val intent = shadowOf(this).nextStartedActivityForResult?.intent ?: return null
    val target = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)
    if (target != null && photo != null) contentResolver.openOutputStream(target)!!.use { it.write(photo.readBytes()) }
    val picked = if (target == null && photo != null) Intent().setData(Uri.fromFile(photo)) else null
    shadowOf(this).receiveResult(intent, result, picked)
    return intent
}

fun Activity.count(camera: Boolean, photo: File) = answer(camera, Activity.RESULT_OK, photo).also {
    idleUntil { text(R.id.tvStatus) != getString(R.string.status_running) }
}
