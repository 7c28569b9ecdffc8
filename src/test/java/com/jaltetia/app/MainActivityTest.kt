/*
 * Robolectric tests that drive MainActivity through the shared helpers started, answer, count and
 * idleUntil. Each test starts the activity, answers a gallery or camera tap with a JPEG drawn on
 * the fly, and pumps the main looper until the status leaves its running text. It then checks the
 * status and count texts, the latest toast, and the bitmap shown in ivResult.
 */
package com.jaltetia.app

import android.app.Activity
import android.app.Instrumentation
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.widget.ImageView
import androidx.exifinterface.media.ExifInterface
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * A fresh folder is created for each test and removed after it, so generated photos never
     * carry over between tests.
     */
    @get:Rule val dir = TemporaryFolder()

    /** A JPEG of light discs (x, y, radius triples) on a dark ground. */
    private fun photo(w: Int, h: Int, vararg discs: Int): File {
        val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.rgb(40, 40, 40))
        val paint = Paint().apply { color = Color.rgb(220, 220, 220) }
        // The ints are consumed as triples, so their count must be a multiple of three for each
        // chunk to destructure into x, y and r.
        discs.toList().chunked(3) { (x, y, r) -> canvas.drawCircle(x.toFloat(), y.toFloat(), r.toFloat(), paint) }
        return dir.newFile().apply { outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) } }
    }

    /**
     * The cast holds only once a count has put a bitmap into ivResult.
     */
    private fun MainActivity.result() = (findViewById<ImageView>(R.id.ivResult).drawable as BitmapDrawable).bitmap

    @Test
    fun startShowsLoadingThenIdleOnceTheModelIsLoaded() {
        // This lambda runs while started holds OrtEnvironment's lock, so the model load cannot
        // finish yet and the loading text must still be shown.
        val activity = started {
            assertEquals(it.getString(R.string.status_loading), it.text(R.id.tvStatus))
        }
        assertEquals(activity.getString(R.string.status_idle), activity.text(R.id.tvStatus))
    }

    @Test
    fun galleryCountsTheDiscsAndBoxesThemOnThePhotoOrShowsWhyNot() {
        val activity = started()
        val discs = intArrayOf(150, 150, 30, 400, 300, 35, 650, 420, 25)
        val intent = activity.count(false, photo(800, 600, *discs))!!
        assertEquals(Intent.ACTION_GET_CONTENT to "image/*", intent.action to intent.type)
        assertEquals("检测到钢管：3 根", activity.text(R.id.tvCount))
        assertTrue(activity.text(R.id.tvStatus).matches(Regex("完成（耗时 \\d+ ms）")))
        val result = activity.result()
        assertEquals(800 to 600, result.width to result.height)
        // For each disc, a red pixel must lie within 4 px of its left edge on its centre row; the
        // disc at 150,150 with radius 30 is searched over x 116..124 on row 150.
        discs.toList().chunked(3) { (x, y, r) ->
            assertTrue("box left of $x,$y", (x - r - 4..x - r + 4).any { result.getPixel(it, y) == Color.RED })
        }

        // A text file under a .jpg name makes decoding fail, which should end in a toast and a
        // return to idle.
        activity.count(false, dir.newFile("broken.jpg").apply { writeText("not a picture") })
        assertEquals("识别失败：无法读取图片", ShadowToast.getTextOfLatestToast())
        assertEquals(activity.getString(R.string.status_idle), activity.text(R.id.tvStatus))

        // Leaving during a count drops it.
        activity.answer(false, Activity.RESULT_OK, photo(400, 300))
        Instrumentation().callActivityOnDestroy(activity)
        // The condition is never true, so the looper is pumped for the full 2 s; the status must
        // still read running afterwards.
        idleUntil(2000) { false }
        assertEquals(activity.getString(R.string.status_running), activity.text(R.id.tvStatus))
    }

    @Test
    fun cameraCountsThePhotoItTakesAndIgnoresACancel() {
        val activity = started()
        val intent = activity.count(true, photo(640, 480, 200, 200, 30, 450, 300, 30))!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, intent.action)
        val target = intent.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT).toString()
        assertTrue(target, target.startsWith("content://com.jaltetia.app.fileprovider/pictures/cap_"))
        val status = activity.text(R.id.tvStatus)

        // A cancelled capture must leave both the status and the count from the previous photo
        // untouched.
        activity.answer(true, Activity.RESULT_CANCELED, null)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(status, activity.text(R.id.tvStatus))
        assertEquals("检测到钢管：2 根", activity.text(R.id.tvCount))

        // A photo back at a recreated activity waits for its model.
        lateinit var again: MainActivity
        activity.answer(true, Activity.RESULT_OK, photo(640, 480)) { retake, _ ->
            val state = Bundle().also { Instrumentation().callActivityOnSaveInstanceState(activity, it) }
            // The result is delivered to the recreated activity while its model is still held back
            // by the lock, and the 500 ms sleep keeps it waiting; the blank photo must then count
            // 0 once the model loads.
            again = started(state) { shadowOf(it).receiveResult(retake, Activity.RESULT_OK, null); Thread.sleep(500) }
        }
        idleUntil { again.text(R.id.tvStatus) != again.getString(R.string.status_running) }
        assertEquals("检测到钢管：0 根", again.text(R.id.tvCount))
    }

    @Test
    fun tapsBeforeTheModelIsReadyOrDuringACountStartNothing() {
        val activity = started {
            for (camera in listOf(false, true)) {
                ShadowToast.reset()
                // No activity is started, so answer returns null and only the toast appears.
                assertNull(it.answer(camera, Activity.RESULT_OK, null))
                assertEquals("模型还在加载中，请稍候…", ShadowToast.getTextOfLatestToast())
            }
        }
        activity.answer(false, Activity.RESULT_OK, photo(400, 300))
        // While the first count runs, neither button starts anything; the wait afterwards keeps
        // the test from ending mid-count.
        for (camera in listOf(false, true)) assertNull(activity.answer(camera, Activity.RESULT_OK, null))
        idleUntil { activity.text(R.id.tvStatus) != activity.getString(R.string.status_running) }
    }

    @Test
    fun photosAreTurnedUprightAndLargeOnesDownsampled() {
        val activity = started()
        val turned = photo(800, 600)
        ExifInterface(turned).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "${ExifInterface.ORIENTATION_ROTATE_90}") }.saveAttributes()
        activity.count(false, turned)
        // The 90° EXIF tag swaps the sides, so 800×600 is shown as 600×800.
        assertEquals(600 to 800, activity.result().width to activity.result().height)

        activity.count(false, photo(3000, 2000))
        // Each side of 3000×2000 ends up divided by 4, giving 750×500.
        assertEquals(750 to 500, activity.result().width to activity.result().height)
    }
}
