/*
 * Stand-in for the phone's camera (a device these machines lack), for Robolectric: a back camera
 * with a flash and YUV_420_888 output that, once a capture session has a repeating request, feeds
 * the app's ImageReader 30 frames per second of camera time (timestamps in ns) until the session or
 * the reader is closed. Each frame is a fingertip lit by the torch, bright and red (V well above U),
 * whose brightness beats with a pulse; or, when so set, no finger (dark). It computes nothing of the
 * app's: CameraPpgCapture and the rest work from these frames.
 *
 * Registered in src/test/resources/robolectric.properties. Settings (system properties):
 *   stubs.camera.bpm     pulse rate of the finger, beats per minute (72)
 *   stubs.camera.finger  false: no finger on the lens (true)
 *   stubs.camera.present false: the phone has no camera (true)
 *   stubs.camera.realtime true: 30 frames per real second, as a phone gives them; else each frame
 *                        as soon as the app has taken the last (false)
 */
package stubs

import android.graphics.ImageFormat
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.impl.CameraCaptureSessionImpl
import android.hardware.camera2.params.StreamConfiguration
import android.hardware.camera2.params.StreamConfigurationDuration
import android.hardware.camera2.params.StreamConfigurationMap
import android.media.Image
import android.media.ImageReader
import android.os.Handler
import android.view.Surface
import java.lang.ref.WeakReference
import java.nio.ByteBuffer
import java.util.Collections
import java.util.WeakHashMap
import kotlin.math.exp
import kotlin.random.Random
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter

private fun setting(name: String, default: String): String = System.getProperty("stubs.camera.$name", default)

/** The phone's camera list: one back camera with a flash, added the first time the app looks. */
@Implements(CameraManager::class)
class ShadowStandInCameraManager : ShadowCameraManager() {
    private var added = false

    @Implementation
    override fun getCameraIdList(): Array<String> {
        if (!added && setting("present", "true").toBoolean()) {
            added = true
            val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
            val shadow = Shadow.extract<ShadowCameraCharacteristics>(ch)
            shadow.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
            shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true)
            val sizes = listOf(640 to 480, 320 to 240, 176 to 144)
                .map { (w, h) -> StreamConfiguration(ImageFormat.YUV_420_888, w, h, false) }.toTypedArray()
            val none = arrayOf<StreamConfigurationDuration>()
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMap(
                sizes, none, none, null, null, null, null, null, null, null, null, null,
                null, null, null, null, null, false, false))
            addCamera("0", ch)
        }
        return super.getCameraIdList()
    }
}

/** The app's ImageReader, fed by [Feeder] instead of the camera's buffers. */
@Implements(ImageReader::class)
class ShadowStandInImageReader {
    @RealObject private lateinit var reader: ImageReader
    private val frames = ArrayDeque<Image>()
    @Volatile var closed = false
        private set

    @Implementation
    protected fun nativeGetSurface(): Surface = Surface().also { readers[it] = this }

    @Implementation
    fun acquireLatestImage(): Image? = synchronized(frames) {
        while (frames.size > 1) frames.removeFirst().close()
        frames.removeFirstOrNull()
    }

    @Implementation
    fun close() {
        closed = true
        synchronized(frames) { frames.clear() }
    }

    val pending: Boolean get() = synchronized(frames) { frames.isNotEmpty() }

    /** Queues a frame and tells the reader's listener, as the camera's buffer queue does. */
    fun deliver(frame: Image) {
        synchronized(frames) { frames.addLast(frame) }
        ReflectionHelpers.callStaticMethod<Unit>(ImageReader::class.java, "postEventFromNative",
            ClassParameter(Any::class.java, WeakReference(reader)))
    }

    companion object {
        val readers: MutableMap<Surface, ShadowStandInImageReader> = Collections.synchronizedMap(WeakHashMap())

        @Resetter @JvmStatic fun reset() = readers.clear()
    }
}

/** A capture session that starts the frames once the app sets its repeating request. */
@Implements(value = CameraCaptureSessionImpl::class, isInAndroidSdk = false)
class ShadowStandInCaptureSession : ShadowCameraCaptureSessionImpl() {
    private var feeder: Feeder? = null

    @Implementation
    override fun setRepeatingRequest(request: CaptureRequest, callback: CameraCaptureSession.CaptureCallback?,
                                     handler: Handler?): Int {
        if (feeder == null) {
            val target = request.targets.firstNotNullOfOrNull { ShadowStandInImageReader.readers[it] }
            if (target != null) feeder = Feeder(target).also { it.start() }
        }
        return super.setRepeatingRequest(request, callback, handler)
    }

    @Implementation
    override fun close() {
        feeder?.stopped = true
        super.close()
    }
}

/** Makes the frames, one at a time: the next once the app has taken the last. */
class Feeder(private val reader: ShadowStandInImageReader) : Thread("camera-stand-in") {
    @Volatile var stopped = false
    private val bpm = setting("bpm", "72").toDouble()
    private val finger = setting("finger", "true").toBoolean()
    private val realtime = setting("realtime", "false").toBoolean()

    override fun run() {
        var i = 0L
        val start = System.nanoTime()
        while (!stopped && !reader.closed) {
            if (realtime) sleep(((start + i * 1_000_000_000L / 30 - System.nanoTime()) / 1_000_000).coerceAtLeast(0))
            val ns = 1_000_000_000L + i * 1_000_000_000L / 30      // camera clock, from boot
            reader.deliver(frame(ns, i * 1.0 / 30))
            val until = System.nanoTime() + 2_000_000_000L
            while (!stopped && reader.pending && System.nanoTime() < until) sleep(1)
            i++
        }
    }

    /** Fixed grain of the torch-lit skin: each pixel a little brighter than the finger's level, 0 to 1. */
    private val grain = Random(7).let { r -> DoubleArray(176 * 144) { r.nextDouble() } }

    /**
     * A 176x144 I420 frame: the finger's brightness dips twice at fixed times after each beat, as
     * the pulse passes and then its reflected wave; at fast rates the beat before still counts.
     */
    private fun frame(ns: Long, t: Double): Image {
        val period = 60.0 / bpm
        val since = t % period
        val beat = listOf(since, since + period)
            .sumOf { exp(-sq((it - 0.15) / 0.07)) + 0.4 * exp(-sq((it - 0.45) / 0.08)) }
        val (y, u, v) = if (finger) Triple(150 - 12 * beat, 90.0, 200.0) else Triple(12.0, 128.0, 128.0)
        return StandInImage(176, 144, ns, { (y + grain[it]).toInt() }, u.toInt(), v.toInt())
    }

    private fun sq(x: Double) = x * x
}

private class StandInImage(private val w: Int, private val h: Int, private val ns: Long,
                           y: (Int) -> Int, u: Int, v: Int) : Image() {
    private val planes = arrayOf(StandInPlane(w, h, y), StandInPlane(w / 2, h / 2) { u }, StandInPlane(w / 2, h / 2) { v })

    init { mIsImageValid = true }

    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getWidth() = w
    override fun getHeight() = h
    override fun getTimestamp() = ns
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getPlanes(): Array<Plane> = arrayOf(*planes)
    override fun close() { mIsImageValid = false }
}

private class StandInPlane(private val w: Int, h: Int, value: (Int) -> Int) : Image.Plane() {
    private val bytes = ByteBuffer.allocateDirect(w * h).apply {
        repeat(w * h) { put(value(it).toByte()) }
        rewind()
    }

    override fun getRowStride() = w
    override fun getPixelStride() = 1
    override fun getBuffer(): ByteBuffer = bytes
}
