/*
 * Loads an ONNX detection model from assets on an IO thread, then lets the user pick a gallery
 * image or take a camera photo and counts the detected objects in it. Each image goes through
 * runInference, which waits for the load, runs detect on a background dispatcher and then shows
 * the annotated bitmap, the count and the elapsed time. detect decodes and rotates the image
 * through decodeUri, letterboxes it to a square input and converts it to planar floats. It then
 * filters the model output by score, maps boxes back to source pixels and prunes them with nms and
 * iou. The busy flag and the lateinit env and session are shared between main-thread callbacks and
 * these coroutines, and onDestroy closes them after the last job.
 */
package com.jaltetia.app

import ai.onnxruntime.OnnxTensor
import ai.onnxruntime.OrtEnvironment
import ai.onnxruntime.OrtSession
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import androidx.lifecycle.lifecycleScope
import java.io.File
import java.nio.FloatBuffer
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var ivResult: ImageView
    private lateinit var tvStatus: TextView
    private lateinit var tvCount: TextView

    private lateinit var env: OrtEnvironment
    private lateinit var session: OrtSession
    /**
     * Model-loading job; runInference joins it, and onDestroy waits on it when no detection has
     * been started.
     */
    private lateinit var loading: Job
    /**
     * Latest detection job; stays null until the first image is processed.
     */
    private var inference: Job? = null

    /**
     * Set when a detection starts and cleared before its result is shown; the buttons ignore taps
     * while it is true.
     */
    private var busy = false
    private var cameraUri: Uri? = null

    /**
     * Side of the square model input in pixels, so detect builds a 1x3x640x640 tensor.
     */
    private val imgSize = 640
    /**
     * A candidate needs a score strictly above this to be kept.
     */
    private val confThresh = 0.35f
    /**
     * In nms, a box whose IoU with an already kept box is at or above this is dropped.
     */
    private val iouThresh = 0.5f
    private val modelName = "best.onnx"

    private val pickImage = registerForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { runInference(it) }
    }

    /**
     * TakePicture only reports success, so the target Uri is read back from cameraUri, which
     * launchCamera set before launching.
     */
    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        if (ok) cameraUri?.let { runInference(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restored so a camera result delivered after the activity is recreated still finds the
        // file it was written to.
        cameraUri = savedInstanceState?.getParcelable("cameraUri")
        setContentView(R.layout.activity_main)

        ivResult = findViewById(R.id.ivResult)
        tvStatus = findViewById(R.id.tvStatus)
        tvCount = findViewById(R.id.tvCount)
        val btnGallery = findViewById<Button>(R.id.btnGallery)
        val btnCamera = findViewById<Button>(R.id.btnCamera)

        btnGallery.setOnClickListener { if (modelReady() && !busy) pickImage.launch("image/*") }
        btnCamera.setOnClickListener { if (modelReady() && !busy) launchCamera() }

        tvStatus.text = getString(R.string.status_loading)
        loading = lifecycleScope.launch {
            val loaded = withContext(Dispatchers.IO) {
                runCatching {
                    val e = OrtEnvironment.getEnvironment()
                    val bytes = assets.open(modelName).use { it.readBytes() }
                    val opts = OrtSession.SessionOptions()
                    opts.setIntraOpNumThreads(4)
                    opts.setOptimizationLevel(OrtSession.SessionOptions.OptLevel.ALL_OPT)
                    // Environment and session are returned as a pair so both are assigned together
                    // on the main thread.
                    e to e.createSession(bytes, opts)
                }
            }
            loaded.onSuccess { (e, s) ->
                env = e
                session = s
                // A camera result delivered on recreation can start runInference before loading
                // ends; this check keeps its running status.
                if (!busy) tvStatus.text = getString(R.string.status_idle)
            }.onFailure {
                tvStatus.text = "模型加载失败"
                Toast.makeText(this@MainActivity, "模型加载失败：${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun modelReady(): Boolean {
        // session is only assigned when loading succeeds, so this also returns false after a
        // failed load.
        if (!::session.isInitialized) {
            Toast.makeText(this, "模型还在加载中，请稍候…", Toast.LENGTH_SHORT).show()
            return false
        }
        return true
    }

    private fun launchCamera() {
        val dir = File(cacheDir, "pictures").apply { mkdirs() }
        // A timestamped name gives each capture its own file under the cache directory.
        val file = File(dir, "cap_${System.currentTimeMillis()}.jpg")
        val uri = FileProvider.getUriForFile(this, "${applicationContext.packageName}.fileprovider", file)
        cameraUri = uri
        takePhoto.launch(uri)
    }

    private fun runInference(uri: Uri) {
        busy = true
        tvStatus.text = getString(R.string.status_running)
        tvCount.text = ""
        inference = lifecycleScope.launch {
            // Waits for the model load; if it failed, reading the uninitialized session inside
            // detect throws and ends in the failure branch.
            loading.join()
            val result = withContext(Dispatchers.Default) {
                runCatching { detect(uri) }
            }
            // Cleared before either branch, so a failed detection also re-enables the buttons.
            busy = false
            result.onSuccess { (bitmap, count, ms) ->
                ivResult.setImageBitmap(bitmap)
                tvCount.text = "检测到钢管：$count 根"
                tvStatus.text = "完成（耗时 ${ms} ms）"
            }.onFailure {
                tvStatus.text = getString(R.string.status_idle)
                Toast.makeText(this@MainActivity, "识别失败：${it.message}", Toast.LENGTH_LONG).show()
            }
        }
    }

    // ---------- 核心：检测 + 画框 ----------
    private fun detect(uri: Uri): Triple<Bitmap, Int, Long> {
        val t0 = System.currentTimeMillis()
        val src = decodeUri(uri) ?: error("无法读取图片")
        val w0 = src.width
        val h0 = src.height

        // Letterbox scale: a 1280x960 image gives ratio min(0.5, 0.667) = 0.5, nw = 640, nh = 480,
        // dx = 0, dy = 80.
        val ratio = minOf(imgSize.toFloat() / w0, imgSize.toFloat() / h0)
        val nw = (w0 * ratio).roundToInt()
        val nh = (h0 * ratio).roundToInt()
        // Integer division splits the leftover space; an odd remainder leaves the extra pixel on
        // the right or bottom.
        val dx = ((imgSize - nw) / 2).toFloat()
        val dy = ((imgSize - nh) / 2).toFloat()

        val canvasBmp = Bitmap.createBitmap(imgSize, imgSize, Bitmap.Config.ARGB_8888)
        val c = Canvas(canvasBmp)
        // Gray fills the padding bands outside the scaled image.
        c.drawColor(Color.rgb(114, 114, 114))
        val scaled = Bitmap.createScaledBitmap(src, nw, nh, true)
        c.drawBitmap(scaled, dx, dy, null)

        val pixels = IntArray(imgSize * imgSize)
        canvasBmp.getPixels(pixels, 0, imgSize, 0, 0, imgSize, imgSize)
        val chw = FloatArray(3 * imgSize * imgSize)
        val plane = imgSize * imgSize
        // Unpacks each ARGB int into separate red, green and blue planes scaled to 0..1; alpha is
        // dropped.
        for (i in pixels.indices) {
            val p = pixels[i]
            chw[i] = ((p shr 16) and 0xFF) / 255f
            chw[plane + i] = ((p shr 8) and 0xFF) / 255f
            chw[plane * 2 + i] = (p and 0xFF) / 255f
        }

        val boxes = mutableListOf<FloatArray>()
        val scores = mutableListOf<Float>()
        OnnxTensor.createTensor(env, FloatBuffer.wrap(chw), longArrayOf(1, 3, imgSize.toLong(), imgSize.toLong())).use { input ->
            session.run(mapOf("images" to input)).use { result ->
                @Suppress("UNCHECKED_CAST")
                val out = result[0].value as Array<Array<FloatArray>>
                val o = out[0]
                // The output is read as [1][rows][N]: rows 0 to 3 hold center x, center y, width
                // and height in input pixels, row 4 holds the score.
                val cx = o[0]; val cy = o[1]; val bw = o[2]; val bh = o[3]; val cls = o[4]
                for (i in cls.indices) {
                    val s = cls[i]
                    if (s <= confThresh) continue
                    // Removes padding, then scale; with the example above, a box at center (320,
                    // 320), size 40x40 becomes (600, 440)-(680, 520) in source pixels.
                    val x1 = (cx[i] - bw[i] / 2f - dx) / ratio
                    val y1 = (cy[i] - bh[i] / 2f - dy) / ratio
                    val x2 = (cx[i] + bw[i] / 2f - dx) / ratio
                    val y2 = (cy[i] + bh[i] / 2f - dy) / ratio
                    boxes.add(floatArrayOf(x1, y1, x2, y2))
                    scores.add(s)
                }
            }
        }

        // Indices into boxes for the surviving detections; an empty candidate list yields an empty
        // result and a count of zero.
        val keep = nms(boxes, scores, iouThresh)

        val out = src.copy(Bitmap.Config.ARGB_8888, true)
        val ce = Canvas(out)
        val box = Paint().apply {
            color = Color.RED
            style = Paint.Style.STROKE
            // Sizes scale with image width with minimums for small images; a 3200-pixel-wide image
            // gets a 10-pixel stroke.
            strokeWidth = max(2f, out.width / 320f)
        }
        val txt = Paint().apply {
            color = Color.WHITE
            textSize = max(14f, out.width / 45f)
            isFakeBoldText = true
        }
        val bg = Paint().apply { color = Color.RED; style = Paint.Style.FILL }
        for (k in keep) {
            val b = boxes[k]
            ce.drawRect(b[0], b[1], b[2], b[3], box)
        }
        // Filled background sized from the measured label so the count stays readable on any
        // image.
        ce.drawRect(4f, 4f, txt.measureText("t x ${keep.size}") + 20f, txt.textSize + 16f, bg)
        ce.drawText("t x ${keep.size}", 12f, txt.textSize + 8f, txt)

        return Triple(out, keep.size, System.currentTimeMillis() - t0)
    }

    private fun nms(boxes: List<FloatArray>, scores: List<Float>, thresh: Float): List<Int> {
        // Greedy suppression: candidates are visited from highest score down and each is kept only
        // if it overlaps no already kept box too much.
        val order = scores.indices.sortedByDescending { scores[it] }
        val keep = mutableListOf<Int>()
        for (i in order) {
            var ok = true
            for (j in keep) if (iou(boxes[i], boxes[j]) >= thresh) { ok = false; break }
            if (ok) keep.add(i)
        }
        return keep
    }

    private fun iou(a: FloatArray, b: FloatArray): Float {
        val x1 = max(a[0], b[0]); val y1 = max(a[1], b[1])
        val x2 = minOf(a[2], b[2]); val y2 = minOf(a[3], b[3])
        val inter = max(0f, x2 - x1) * max(0f, y2 - y1)
        // Union area; zero-area or inverted boxes can make it non-positive, which returns 0
        // instead of dividing.
        val ua = (a[2] - a[0]) * (a[3] - a[1]) + (b[2] - b[0]) * (b[3] - b[1]) - inter
        return if (ua <= 0f) 0f else inter / ua
    }

    private fun decodeUri(uri: Uri): Bitmap? {
        // First pass reads only the dimensions, so no pixels are allocated.
        val opt = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt) }
        var sample = 1
        val maxSide = max(opt.outWidth, opt.outHeight)
        // Halves until the long side is at most 1280; a 4000-pixel side gives sample 4 (1000
        // pixels). A failed bounds read leaves sizes at -1 and sample 1.
        while (maxSide / sample > 1280) sample *= 2
        val opt2 = BitmapFactory.Options().apply { inSampleSize = sample }
        var bmp = contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opt2) } ?: return null
        // A third stream reads the EXIF orientation; a missing stream or tag falls to 0 degrees,
        // and only the three plain rotations are handled.
        val rotate = contentResolver.openInputStream(uri)?.use {
            ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
        }.let {
            when (it) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        }
        if (rotate != 0f) {
            val m = Matrix().apply { postRotate(rotate) }
            // Rotating produces a new bitmap with width and height swapped for 90 and 270 degrees.
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, m, true)
        }
        return bmp
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable("cameraUri", cameraUri)
    }

    /**
     * invokeOnCompletion runs the handler at once if the job has already finished; the
     * isInitialized checks cover a load that failed or never completed.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Once a running detection is done, the session is closed before its environment.
        (inference ?: loading).invokeOnCompletion {
            if (::session.isInitialized) session.close()
            if (::env.isInitialized) env.close()
        }
    }
}
