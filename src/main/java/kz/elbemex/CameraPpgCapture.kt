/*
 * Records a fingertip pulse signal from the back camera with the torch on, then passes the
 * cleanest stretch to GlucoseAiModel.estimate. start() opens the camera and delivers YUV frames to
 * onFrame on a private HandlerThread. Each frame adds one luma mean and one V mean with its sensor
 * timestamp, and a progress update goes to the main thread every second frame. Once DURATION_S has
 * elapsed, finish() releases the camera, rejects captures where the finger was missing too often,
 * resamples both channels to 30 Hz, saves them as CSV and scores sliding 28-second windows with
 * peakRatio. fail(), stop() and finish() all clear the running flag and share releaseCamera().
 */
package kz.elbemex

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.ImageReader
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import kotlin.collections.ArrayDeque
import kotlin.math.cos
import kotlin.math.sin

/**
 * PPG-съёмка через камеру: палец накрывает камеру и вспышку, вспышка горит постоянно,
 * через ~1.5 с после старта AE/AWB фиксируются. По каждому кадру считаются средние Y и V
 * в центральной области кадра вместе с реальными метками времени.
 *
 * • Запись длится DURATION_S секунд, первые SKIP_S секунд отбрасываются.
 * • После записи сигналы ресэмплируются и ищется 28-секундное окно с самым выраженным пульсом.
 */
class CameraPpgCapture(private val context: Context) {

    /**
     * Every callback is posted to the main looper. onDone gets either a model result with a null
     * reason, or a null result with a user-facing reason.
     */
    interface Listener {
        fun onProgress(progress: Float, fingerOk: Boolean, wave: List<Double>)
        fun onDone(result: GlucoseAiModel.Result?, reason: String?)
    }

    private val main = Handler(Looper.getMainLooper())
    private var handler: Handler? = null
    private var thread: HandlerThread? = null

    private var device: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    private var reader: ImageReader? = null

    /**
     * Written by stop() on the caller's thread and read on the camera thread, so it is volatile.
     * It makes onFrame ignore late frames and lets finish() run only once.
     */
    @Volatile private var running = false
    private var listener: Listener? = null

    // Сырые отсчёты: метки времени кадров, средние Y и V.
    private val times = ArrayList<Long>()
    /**
     * Kept parallel to times: index i in all three lists belongs to the same frame, and only
     * frames at or after SKIP_S are stored.
     */
    private val values = ArrayList<Double>()
    private val valuesV = ArrayList<Double>()
    /**
     * Zero means no frame has arrived yet, and the first frame's sensor timestamp becomes the
     * origin for tSec.
     */
    private var startNs = 0L
    private var aeLocked = false

    // Скользящее окно для live-теста (последние ~5 сек)
    private val recent = ArrayDeque<Double>()
    /**
     * Counted over every frame, including the skipped first seconds; finish() requires
     * fingerFrames/totalFrames of at least 0.80.
     */
    private var fingerFrames = 0
    private var totalFrames = 0

    /**
     * Does nothing while a capture is running. Otherwise it resets all per-capture state before
     * the camera thread starts, because onFrame appends to these lists.
     */
    fun start(l: Listener) {
        if (running) return
        this.listener = l
        times.clear(); values.clear()
        valuesV.clear(); recent.clear()
        fingerFrames = 0; totalFrames = 0
        startNs = 0; aeLocked = false
        running = true

        val t = HandlerThread("ppg-camera").also { it.start() }
        thread = t
        handler = Handler(t.looper)

        try {
            val cm = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
            // Prefers a back camera that reports a flash and falls back to any back camera. With
            // neither, it fails before openCamera is called.
            val id = cm.cameraIdList.firstOrNull { id ->
                val ch = cm.getCameraCharacteristics(id)
                ch.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_BACK &&
                        ch.get(CameraCharacteristics.FLASH_INFO_AVAILABLE) == true
            } ?: cm.cameraIdList.firstOrNull { id ->
                cm.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING) ==
                    CameraCharacteristics.LENS_FACING_BACK
            } ?: return fail("Камера не найдена")

            val chars = cm.getCameraCharacteristics(id)
            val map = chars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)
            // Chooses the smallest YUV size of at least 160x120 by pixel count; for example,
            // 176x144 (25344 pixels) wins over 320x240 (76800).
            val size = map?.getOutputSizes(ImageFormat.YUV_420_888)
                ?.filter { it.width >= 160 && it.height >= 120 }
                ?.minByOrNull { it.width * it.height }
                ?: return fail("Нет подходящего размера кадра")

            val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 3)
            reader = r
            // The listener is bound to the camera thread's handler, so onFrame, the session
            // callbacks and finish() all run on that one thread.
            r.setOnImageAvailableListener({ rd -> onFrame(rd) }, handler)

            cm.openCamera(id, object : CameraDevice.StateCallback() {
                override fun onOpened(cam: CameraDevice) {
                    // A camera that opens after stop() is closed at once, or it stays held.
                    if (!running) { cam.close(); return }
                    device = cam
                    try {
                        cam.createCaptureSession(
                            listOf(r.surface),
                            object : CameraCaptureSession.StateCallback() {
                                override fun onConfigured(s: CameraCaptureSession) {
                                    session = s
                                    // The first repeating request leaves AE/AWB unlocked so
                                    // exposure can settle on the lit finger; onFrame swaps in the
                                    // locked request after 1.5 s.
                                    try { s.setRepeatingRequest(buildRequest(cam, r, false), null, handler) }
                                    catch (_: Exception) { fail("Не удалось запустить камеру") }
                                }
                                override fun onConfigureFailed(s: CameraCaptureSession) { fail("Камера не настроилась") }
                            }, handler
                        )
                    } catch (_: Exception) { fail("Не удалось открыть камеру") }
                }
                override fun onDisconnected(cam: CameraDevice) { fail("Камера отключена") }
                override fun onError(cam: CameraDevice, e: Int) { fail("Ошибка камеры ($e)") }
            }, handler)
        } catch (_: Exception) { fail("Камера недоступна") }
    }

    /**
     * Builds a preview request whose only target is the reader surface, with the torch kept on.
     * The lock flag sets the AE lock and the AWB lock together.
     */
    private fun buildRequest(cam: CameraDevice, r: ImageReader, lock: Boolean): CaptureRequest {
        val b = cam.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
        b.addTarget(r.surface)
        b.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH)
        b.set(CaptureRequest.CONTROL_AE_LOCK, lock)
        b.set(CaptureRequest.CONTROL_AWB_LOCK, lock)
        return b.build()
    }

    private fun onFrame(rd: ImageReader) {
        // Taking only the latest image drops older queued frames when processing falls behind. The
        // finally block closes every acquired image.
        val img = rd.acquireLatestImage() ?: return
        try {
            if (!running) return
            val w = img.width; val h = img.height
            val yP = img.planes[0]; val uP = img.planes[1]; val vP = img.planes[2]
            val y = yP.buffer; val u = uP.buffer; val v = vP.buffer
            var ySum = 0L; var uSum = 0L; var vSum = 0L; var n = 0
            // Центральная половина кадра, каждый 4-й пиксель по обеим осям
            var py = h / 4
            while (py < h * 3 / 4) {
                var px = w / 4
                while (px < w * 3 / 4) {
                    val yi = py * yP.rowStride + px * yP.pixelStride
                    // Masking with 0xFF turns the signed byte into 0..255.
                    ySum += (y.get(yi).toInt() and 0xFF)

                    // Chroma in YUV_420_888 is halved on both axes, so pixel (px, py) reads chroma
                    // at (px/2, py/2). Each plane's own strides cover both planar and interleaved
                    // layouts.
                    val ui = (py / 2) * uP.rowStride + (px / 2) * uP.pixelStride
                    uSum += (u.get(ui).toInt() and 0xFF)

                    val vi = (py / 2) * vP.rowStride + (px / 2) * vP.pixelStride
                    vSum += (v.get(vi).toInt() and 0xFF)
                    n++; px += 4
                }
                py += 4
            }
            if (n == 0) return
            val yMean = ySum.toDouble() / n
            val uMean = uSum.toDouble() / n
            val vMean = vSum.toDouble() / n
            // Палец: заметно красная кровь и яркость через свет
            val frameOk = (yMean > 40.0 && (vMean - uMean) > 15.0)

            val ts = img.timestamp
            if (startNs == 0L) startNs = ts
            val tSec = (ts - startNs) / 1e9
            totalFrames++
            if (frameOk) fingerFrames++

            // Накапливаем Y и V без гейта по пальцу; пригодность решается потом по спектру
            if (tSec >= SKIP_S) {
                times.add(ts); values.add(yMean); valuesV.add(vMean)
            }

            // AE/AWB лок через ~1.5с после старта
            if (!aeLocked && tSec >= 1.5) {
                aeLocked = true
                try {
                    session?.setRepeatingRequest(buildRequest(device!!, reader!!, true), null, handler)
                } catch (_: Exception) {}
            }

            // Example: tSec 18 gives 18/36 = 0.5, and values past the end clamp to 1.
            val progress = (tSec / DURATION_S).toFloat().coerceIn(0f, 1f)
            recent.addLast(yMean)
            // Keeps at most 150 luma means for the live waveform.
            while (recent.size > 150) recent.removeFirst() // скользящий 5-сек хвост

            if (totalFrames % 2 == 0) {
                // A copy is posted so the main thread never reads the deque while the camera
                // thread is still changing it.
                val snapshot = recent.toList()
                main.post { listener?.onProgress(progress, frameOk, snapshot) }
            }

            if (tSec >= DURATION_S) finish()
        } finally {
            img.close()
        }
    }

    /**
     * Clears running first, so later frames and repeated calls return at once. The sample lists
     * are copied before the camera is released.
     */
    private fun finish() {
        if (!running) return
        running = false
        val t = ArrayList(times); val vals = ArrayList(values); val valsV = ArrayList(valuesV)
        val fingerShare = if (totalFrames > 0) fingerFrames.toDouble() / totalFrames else 0.0
        releaseCamera()
        val l = listener

        // Stops with a finger message if fewer than 80% of frames passed the colour test or fewer
        // than 100 samples were stored.
        if (fingerShare < 0.80 || t.size < 100) {
            main.post { l?.onDone(null, "Палец не был плотно на камере и вспышке. Повторите.") }
            return
        }

        val fsOut = 30.0
        val chans = listOf("Y" to resample(t, vals, fsOut),
            "V" to resample(t, valsV, fsOut))

        // Сохраняем ресэмплированные Y и V в CSV во внутреннее хранилище приложения.
        try {
            // Both channels are resampled from the same timestamps, so their lengths match.
            // lastCaptureAtMs changes only after the file has been written, and write errors are
            // ignored.
            val dir = java.io.File(context.applicationContext.filesDir, "camera_ppg").apply { mkdirs() }
            val tag = System.currentTimeMillis()
            val n = chans[0].second; val m = chans[1].second
            java.io.File(dir, "cam-$tag.csv").bufferedWriter().use { bw ->
                bw.write("i,y,v\n")
                for (i in n.indices) bw.write("%d,%.4f,%.4f\n".format(java.util.Locale.US, i, n[i], m.getOrElse(i) { 0.0 }))
            }
            lastCaptureAtMs = tag
        } catch (_: Exception) {}

        // По каждому каналу ищем самый чистый пульсовый кусок (пиковая доля 0.7–3 Гц)
        val windowLen = (28.0 * fsOut).toInt()
        var bestScore = -1.0
        var bestWin: DoubleArray? = null
        var bestName = ""
        for ((name, x) in chans) {
            if (x.size < windowLen) continue
            for (s in 0..(x.size - windowLen) step fsOut.toInt()) {
                val win = x.copyOfRange(s, s + windowLen)
                val sc = peakRatio(win, fsOut)
                // The strict comparison keeps the earlier window, and the Y channel over V, on
                // ties. The name reads like "V@2s".
                if (sc > bestScore) { bestScore = sc; bestWin = win; bestName = "$name@${s / fsOut.toInt()}s" }
            }
        }
        // Null whenever neither channel reaches 840 samples. The diagnostics then show −1 for
        // heart rate, quality and mmol.
        val model = bestWin?.let { GlucoseAiModel.estimate(it, fsOut) }
        val diag = "frames=${t.size} fingerShare=%.2f best=$bestName peakRatio=%.3f hr=%.1f sqi=%.2f mmol=%.2f"
            .format(fingerShare, bestScore, model?.heartRate ?: -1.0, model?.quality ?: -1.0, model?.mmol ?: -1.0)
        android.util.Log.i("CameraPpg", diag)
        main.post {
            l?.onDone(model, if (model == null) "Сигнал слишком шумный. Повторите, не двигая рукой." else null)
        }
    }

    // Линейная интерполяция по реальным меткам времени на равномерную сетку fsOut Гц
    private fun resample(t: List<Long>, v: List<Double>, fsOut: Double): DoubleArray {
        if (t.size < 2) return DoubleArray(0)
        val t0 = t.first()
        val seconds = (t.last() - t0) / 1e9
        val n = (seconds * fsOut).toInt()
        val out = DoubleArray(n)
        var j = 0
        for (i in 0 until n) {
            val ti = t0 + (i / fsOut * 1e9).toLong()
            // j only moves forward and stops at size−2, so j+1 stays a valid index. The clamp on f
            // stops extrapolation past the last segment, and equal timestamps give f = 0.
            while (j < t.size - 2 && t[j + 1] < ti) j++
            val a = t[j]; val b = t[j + 1]
            val f = if (b == a) 0.0 else ((ti - a).toDouble() / (b - a)).coerceIn(0.0, 1.0)
            out[i] = v[j] + (v[j + 1] - v[j]) * f
        }
        return out
    }

    // У ЧИСТОГО пульса энергия спектра сосредоточена в полосе сердца (0.7–3 Гц,
    // =42–180 уд/мин) — острый пик. У шума/движения она размазана. Возвращает долю
    // энергии самого сильного пика (бин и два соседних) в полосе сердца от всей энергии спектра.
    private fun peakRatio(x: DoubleArray, fs: Double): Double {
        val n = x.size
        val mean = x.average()
        val w = DoubleArray(n) { i ->
            val tap = 0.5 - 0.5 * cos(2.0 * Math.PI * i / (n - 1)) // окно Ханна
            (x[i] - mean) * tap
        }
        // спектр на 0.5–8 Гц с шагом 0.1 Гц; пик ищем только в полосе сердца
        val freqs = ArrayList<Double>(); val pw = ArrayList<Double>()
        var f = 0.5
        while (f <= 8.0) {
            val omega = 2.0 * Math.PI * f / fs
            var re = 0.0; var im = 0.0
            for (i in 0 until n) { re += w[i] * cos(omega * i); im -= w[i] * sin(omega * i) }
            freqs.add(f); pw.add(re * re + im * im); f += 0.1
        }
        val total = pw.sum()
        var best = 0.0
        for (k in pw.indices) {
            val ff = freqs[k]
            if (ff in 0.7..3.0) {
                // The neighbouring bins can lie just outside 0.7–3.0 Hz; they are summed anyway.
                val s = pw[k] + (pw.getOrNull(k - 1) ?: 0.0) + (pw.getOrNull(k + 1) ?: 0.0)
                if (s > best) best = s
            }
        }
        // Чем выше доля, тем сосредоточеннее пульс.
        return if (total > 0) best / total else 0.0
    }

    /**
     * If nothing is running and no device is open, it only reports the reason. Otherwise it stops
     * the capture and releases the camera first. After stop() the listener is null, so nothing is
     * reported.
     */
    private fun fail(reason: String) {
        if (!running && device == null) { main.post { listener?.onDone(null, reason) }; return }
        running = false; releaseCamera(); main.post { listener?.onDone(null, reason) }
    }

    // The listener is dropped too, so progress already posted from the camera thread reports nothing.
    fun stop() { running = false; listener = null; releaseCamera() }

    /**
     * Each close is guarded so one failure does not skip the rest. quitSafely lets messages
     * already queued on the camera thread run before the thread ends.
     */
    private fun releaseCamera() {
        try { session?.close() } catch (_: Exception) {}
        try { device?.close() } catch (_: Exception) {}
        try { reader?.close() } catch (_: Exception) {}
        session = null; device = null; reader = null
        thread?.quitSafely(); thread = null; handler = null
    }

    companion object {
        // Длительность записи и начальный пропуск, сек
        const val DURATION_S = 36.0
        const val SKIP_S = 5.0

        /** Время (мс) последнего сохранённого CSV; 0, если ещё ничего не сохранялось. */
        @Volatile var lastCaptureAtMs: Long = 0
    }
}
