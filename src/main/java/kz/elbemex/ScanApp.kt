/*
 * Builds the Compose interface of a camera-based glucose scan app. ScanApp keeps the reading list,
 * the selected tab, a clock that ticks once a second, the splash flag and the profile. It hands
 * callbacks to the tab screens that write to HistoryStore and then reload the list. MeasureScreen
 * drives CameraPpgCapture through a listener that writes into the shared ScanState object, and the
 * gauge, status text, pulse line and nav bar all read from that object. External start and save
 * commands arrive as ScanState tick counters, and each tick is acted on once. HistoryScreen draws
 * recent readings as an animated chart followed by a list of cards.
 */
package kz.elbemex

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.VibrationEffect
import android.os.Vibrator
import android.util.Log
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.clipRect
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Public action names. Nothing in this file reads them; the start and save commands this UI reacts
 * to reach it through ScanState ticks.
 */
const val ACTION_START = "kz.elbemex.action.START"
const val ACTION_SAVE = "kz.elbemex.action.SAVE"

/** Интерфейс приложения (4 вкладки). */
@Composable
fun ScanApp() {
    val ctx = LocalContext.current
    val store = remember { HistoryStore(ctx) }
    // Loaded once here and reassigned from store.all() after every add, so Compose sees a new
    // value; the store itself is not observed.
    var readings by remember { mutableStateOf(store.all()) }
    var tab by remember { mutableStateOf(0) }
    // Updated every second by the effect below so relative times such as "5 мин назад" refresh on
    // screen.
    var now by remember { mutableStateOf(System.currentTimeMillis()) }
    var splash by remember { mutableStateOf(true) }
    var profile by remember { mutableStateOf(ProfileStore.load(ctx)) }
    // Runs as long as ScanApp stays composed and is cancelled when it leaves.
    LaunchedEffect(Unit) { while (true) { now = System.currentTimeMillis(); delay(1000) } }
    // The splash hides after 1.9 s. Only after that can the onboarding overlay appear.
    LaunchedEffect(Unit) { delay(1900); splash = false }

    Cosmos {
        Column(Modifier.fillMaxSize()) {
            // контент вкладки — со скроллом
            Column(Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 22.dp, vertical = 18.dp)) {
                // шапка с логотипом
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Image(painter = painterResource(R.drawable.logo_icon),
                        contentDescription = null, modifier = Modifier.size(40.dp),
                        contentScale = ContentScale.Fit)
                    Spacer(Modifier.width(10.dp))
                    Text("Scan", color = White, fontSize = 26.sp, fontWeight = FontWeight.Black)
                    Text("AI", color = Blue, fontSize = 26.sp, fontWeight = FontWeight.Black)
                }
                Spacer(Modifier.height(18.dp))
                // The incoming tab fades in over 350 ms while sliding up from 1/14 of its height.
                // The outgoing tab fades out in 200 ms.
                AnimatedContent(
                    targetState = tab,
                    transitionSpec = {
                        (fadeIn(tween(350)) +
                                slideInVertically(tween(350)) { it / 14 }) togetherWith
                                fadeOut(tween(200))
                    },
                    label = "tab",
                ) { t ->
                    Column(Modifier.fillMaxWidth()) {
                        when (t) {
                            // Scans are stored with their heart rate and tagged SCAN. Meter values
                            // are tagged METER and carry no heart rate.
                            0 -> MeasureScreen(ctx, now,
                                onScan = { r -> store.add(r.mmol, HistoryStore.SCAN, r.heartRate); readings = store.all() },
                                onMeter = { v -> store.add(v, HistoryStore.METER); readings = store.all() })
                            1 -> HistoryScreen(readings)
                            2 -> AiScreen(ctx, readings, profile)
                            else -> ProfileScreen(readings, profile) {
                                // The profile is persisted before the state changes, so what is on
                                // screen matches what is stored.
                                ProfileStore.save(ctx, it); profile = it
                            }
                        }
                    }
                }
            }
            // нижнее меню — всегда внизу
            NavBar(tab, enabled = !ScanState.running) { tab = it }
        }

        // Первый запуск: онбординг с анкетой (после splash, поверх всего)
        if (!splash && profile.name.isBlank()) {
            // Once this callback sets a profile with a non-blank name, the condition above becomes
            // false and the overlay is removed.
            Onboarding { p -> profile = p; ProfileStore.save(ctx, p) }
        }

        // Заставка со сплэшем поверх всего; плавно исчезает.
        val splashAlpha by animateFloatAsState(if (splash) 1f else 0f, tween(600), label = "splash")
        // The box stays composed until the 600 ms fade drops alpha below 0.01, so the fade-out is
        // seen before removal.
        if (splashAlpha > 0.01f) Box(
            Modifier.fillMaxSize().alpha(splashAlpha).background(Navy),
            contentAlignment = Alignment.Center,
        ) {
            // The scale starts at 0.82 and is remembered inside the box, so it is discarded once
            // the splash leaves composition.
            val logoScale = remember { Animatable(0.82f) }
            LaunchedEffect(Unit) { logoScale.animateTo(1f, tween(1200)) }   // логотип плавно увеличивается
            Image(painter = painterResource(R.drawable.logo_full),
                contentDescription = null,
                modifier = Modifier.fillMaxWidth(0.80f).scale(logoScale.value),
                contentScale = ContentScale.Fit)
        }
    }
}

/** Нижнее меню: во время измерения переключение вкладок отключено. */
@Composable
private fun NavBar(tab: Int, enabled: Boolean, onTab: (Int) -> Unit) {
    // Indices 0 to 2 match the when branches in ScanApp. Index 3 falls to its else branch, the
    // profile.
    val labels = listOf("ЗАМЕР", "ИСТОРИЯ", "ИИ-СКАН", "ПРОФИЛЬ")
    Row(Modifier.fillMaxWidth()
        .background(Color(0xCC040B33))
        .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top) {
        // Each tab animates its own highlight from 0 to 1. The gradient alpha is 0.22 times that
        // value, so only the selected tab shows a background, and it fades in or out over 300 ms.
        labels.forEachIndexed { i, label ->
            val a by animateFloatAsState(if (tab == i) 1f else 0f, tween(300), label = "nav$i")
            Box(Modifier.weight(1f).height(46.dp)
                .clip(RoundedCornerShape(23.dp))
                .background(Brush.horizontalGradient(
                    listOf(Cyan.copy(alpha = 0.22f * a), Blue.copy(alpha = 0.22f * a))))
                .clickable(enabled = enabled) { onTab(i) },
                contentAlignment = Alignment.Center) {
                Text(label, color = if (tab == i) White else Muted,
                    fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp, maxLines = 1)
            }
        }
    }
}

/**
 * Uses whole minutes, clamped at 0 so a future timestamp reads as "только что". For example, 125
 * minutes gives 125/60 = 2 hours, and 3000 minutes gives 3000/1440 = 2 days.
 */
private fun ago(now: Long, at: Long): String {
    val m = ((now - at) / 60000).coerceAtLeast(0)
    return when {
        m < 1 -> "только что"
        m < 60 -> "$m мин назад"
        m < 1440 -> "${m / 60} ч назад"
        else -> "${m / 1440} дн назад"
    }
}

/**
 * The pattern alternates off and on durations, starting with an initial delay, and a repeat index
 * of -1 plays it once. A missing vibrator service is skipped and exceptions are swallowed, so
 * vibration never interrupts the scan flow.
 */
private fun buzz(context: Context, pattern: LongArray) {
    try {
        context.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(pattern, -1))
    } catch (e: Exception) {
    }
}

/**
 * Runs a scan through CameraPpgCapture, reports its progress and result through ScanState, and
 * retries weak captures. The screen also pairs the latest scan with meter values sent through save
 * ticks.
 */
@Composable
private fun MeasureScreen(ctx: Context, now: Long,
                          onScan: (GlucoseAiModel.Result) -> Unit,
                          onMeter: (Double) -> Unit) {
    // One capture object per composition of this screen. It is released by the disposable effect
    // below.
    val capture = remember { CameraPpgCapture(ctx) }
    // The camera is released, and the running flag cleared, when this screen leaves composition.
    DisposableEffect(Unit) { CaptureDisposable(capture) }
    // Counts consecutive starts. It is reset to 0 on success, after the final failed attempt, and
    // on stop.
    var attempt by remember { mutableStateOf(0) }
    // Time of the last finger-off vibration, used to rate-limit warnings.
    var lastWarn by remember { mutableStateOf(0L) }

    // Запуск захвата; при слабом сигнале — до трёх попыток подряд.
    fun begin() {
        // Incremented before starting, so the first capture runs as attempt 1.
        attempt += 1
        ScanState.running = true
        ScanState.progress = 0f
        ScanState.finger = false
        ScanState.message = "Закройте камеру и вспышку пальцем"
        capture.start(object : CameraPpgCapture.Listener {
            override fun onProgress(progress: Float, fingerOk: Boolean, wave: List<Double>) {
                ScanState.progress = progress
                ScanState.finger = fingerOk
                ScanState.wave = wave
                ScanState.message = if (fingerOk) "Не двигайтесь" else "Закройте камеру и вспышку пальцем"
                // палец убран — короткая вибрация не чаще раза в 2.5 с
                if (!fingerOk && progress > 0.02f) {
                    val t = System.currentTimeMillis()
                    if (t - lastWarn > 2500L) {
                        lastWarn = t
                        buzz(ctx, longArrayOf(0L, 150L, 100L, 150L))
                    }
                }
            }

            // A null result means the capture failed. With attempt values 1 and 2 it restarts, so
            // a run that keeps failing makes three captures in total before the final message.
            override fun onDone(result: GlucoseAiModel.Result?, reason: String?) {
                ScanState.running = false
                if (result != null) {
                    attempt = 0
                    ScanState.result = result
                    ScanState.resultAt = System.currentTimeMillis()
                    // The capture time identifies this scan. The save handler compares it with
                    // usedCapture to pair each scan with at most one meter value.
                    ScanState.captureMs = CameraPpgCapture.lastCaptureAtMs
                    CaptureLog.append(ctx, ScanState.captureMs, result)
                    ScanState.message = "Готово"
                    buzz(ctx, longArrayOf(0L, 400L))
                    onScan(result)
                } else if (attempt < 3) {
                    buzz(ctx, longArrayOf(0L, 300L, 120L, 300L, 120L, 300L))
                    begin()
                    // Set after begin(), which shows the finger hint, so the warning is seen.
                    ScanState.message = "Слабый сигнал. Прижмите палец. Повтор…"
                } else {
                    attempt = 0
                    buzz(ctx, longArrayOf(0L, 300L, 120L, 300L, 120L, 300L))
                    ScanState.message = reason ?: "Не удалось измерить"
                }
            }
        })
    }

    // A scan starts only when the camera permission is granted. A refusal just shows a message.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            begin()
        } else {
            ScanState.message = "Нужен доступ к камере"
        }
    }

    // Skips the permission dialog when the camera is already allowed.
    fun requestScan() {
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            begin()
        } else {
            launcher.launch(Manifest.permission.CAMERA)
        }
    }

    // Запуск по внешней команде, если доступ к камере уже есть.
    LaunchedEffect(ScanState.startTick) {
        // If a scan is running or the permission is missing, the tick stays unconsumed. It is then
        // acted on the next time this effect runs, such as when the screen re-enters composition.
        // The tick is marked consumed before begin() is called.
        if (ScanState.startTick > ScanState.startConsumed && !ScanState.running &&
            ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            ScanState.startConsumed = ScanState.startTick
            begin()
        }
    }
    // Сохранить число глюкометра; если есть ещё не связанный скан — записать пару.
    LaunchedEffect(ScanState.saveTick) {
        // As with startConsumed, each save tick is acted on once, even when the screen comes back.
        if (ScanState.saveTick > ScanState.saveConsumed) {
            // Marked consumed first, so a recomposition or a return to this screen does not save
            // the same value twice.
            ScanState.saveConsumed = ScanState.saveTick
            val ai = ScanState.result
            // Pairing requires a scan result whose capture has not been paired yet.
            val ok = ai != null && ScanState.captureMs != ScanState.usedCapture
            if (ok) {
                PairLog.append(ctx, ScanState.pendingGlucose, ScanState.captureMs, ai,
                    ScanState.pendingParticipant, ScanState.pendingMeal, null)
                ScanState.usedCapture = ScanState.captureMs
            }
            // The meter value goes into history whether or not it was paired.
            onMeter(ScanState.pendingGlucose)
            Log.i("ElbeMexRemote", "save ${ScanState.pendingGlucose} paired=$ok")
        }
    }

    // Read once so the gauge, the zone badge and the status all use the same result.
    val result = ScanState.result
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        // живой гейдж
        ScanGauge(ScanState.running, ScanState.progress, result?.mmol, ScanState.resultAt)
        Spacer(Modifier.height(6.dp))
        // словесная зона результата — цветом зоны
        if (!ScanState.running && result != null) {
            // The zone badge appears only when idle with a result, in a tinted version of the zone
            // colour.
            Box(Modifier.clip(RoundedCornerShape(50))
                .background(zoneColor(result.mmol).copy(alpha = 0.18f))
                .padding(horizontal = 20.dp, vertical = 8.dp),
                contentAlignment = Alignment.TopStart) {
                Text(zoneWord(result.mmol), color = zoneColor(result.mmol), fontSize = 13.sp,
                    fontWeight = FontWeight.Black, letterSpacing = 2.sp)
            }
            Spacer(Modifier.height(8.dp))
        }
        // Priority order is the live message while running, then time and pulse of the last
        // result, then any leftover message, then the default hint. After a failed retry series, a
        // previous result still takes the second slot.
        val status = when {
            ScanState.running -> ScanState.message
            result != null -> "${ago(now, ScanState.resultAt)} · пульс ${result.heartRate.toInt()}"
            ScanState.message.isNotBlank() -> ScanState.message
            else -> "Приложите палец к камере и вспышке"
        }
        Text(status, color = Muted, fontSize = 13.sp)

        Spacer(Modifier.height(18.dp))
        // шкала глюкозы
        GlucoseStick(if (ScanState.running) null else result?.mmol)
        Spacer(Modifier.height(10.dp))
        // пульсовая волна; без пальца во время скана — цветом предупреждения
        PulseLine(ScanState.wave, ScanState.running,
            if (ScanState.running && !ScanState.finger) ZoneWarn else Cyan)

        Spacer(Modifier.height(18.dp))
        if (ScanState.running) {
            // Stopping resets attempt, so the next scan gets three fresh tries.
            GhostButton("СТОП", Modifier.fillMaxWidth()) {
                capture.stop()
                ScanState.running = false
                attempt = 0
                ScanState.message = "Остановлено"
            }
        } else {
            GradientButton("СКАНИРОВАТЬ", Modifier.fillMaxWidth()) { requestScan() }
        }
        Spacer(Modifier.height(12.dp))
    }
}

/**
 * Treats the end of the list as the most recent. The chart keeps the last 24 readings in order,
 * and the cards show the last 40 with the newest first.
 */
@Composable
private fun HistoryScreen(items: List<Reading>) {
    Text("ИСТОРИЯ", color = White, fontSize = 20.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
    Spacer(Modifier.height(16.dp))
    if (items.isEmpty()) {
        // An empty list shows only a hint and returns before the chart is set up.
        Text("Пока нет замеров. Сделайте первый скан.", color = Muted, fontSize = 15.sp); return
    }
    // график: рисуется слева направо
    val data = items.takeLast(24)
    val draw = remember { Animatable(0f) }
    // Keyed on the count, so adding a reading replays the 1.4 s left-to-right reveal from zero.
    LaunchedEffect(data.size) { draw.snapTo(0f); draw.animateTo(1f, tween(1400)) }
    Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(PanelC).padding(14.dp)) {
        Canvas(Modifier.fillMaxWidth().height(170.dp)) {
            // Maps 2 to 12 mmol/l onto the canvas height, clamping values outside that range. For
            // example, 7.0 gives (7 − 2)/10 = 0.5, which is mid-height. 15 clamps to 12, which is
            // the top edge.
            fun y(v: Double): Float { val lo = 2.0; val hi = 12.0; return size.height - ((v.coerceIn(lo, hi) - lo) / (hi - lo)).toFloat() * size.height }
            // зелёный пояс целевого диапазона 3.9–7.8
            drawRect(ZoneOk.copy(alpha = 0.08f), topLeft = Offset(0f, y(7.8)), size = Size(size.width, y(3.9) - y(7.8)))
            // Widening the clip by draw.value reveals the line, the fill and the dots together.
            clipRect(right = size.width * draw.value) {
                if (data.size > 1) {
                    val path = Path()
                    data.forEachIndexed { i, r ->
                        val x = size.width * i / (data.size - 1f)
                        if (i == 0) path.moveTo(x, y(r.mmol)) else path.lineTo(x, y(r.mmol))
                    }
                    // Copies the line and closes it along the bottom corners so the gradient fills
                    // the area under the curve.
                    val fill = Path().apply { addPath(path); lineTo(size.width, size.height); lineTo(0f, size.height); close() }
                    drawPath(fill, Brush.verticalGradient(listOf(Blue.copy(alpha = 0.30f), Color.Transparent)))
                    drawPath(path, Brush.horizontalGradient(listOf(Cyan, Blue)), style = Stroke(3.dp.toPx(), cap = StrokeCap.Round))
                }
                // точки цветом своей зоны
                data.forEachIndexed { i, r ->
                    val x = if (data.size > 1) size.width * i / (data.size - 1f) else size.width / 2
                    // A translucent halo is drawn under a solid dot, both in the reading's zone
                    // colour.
                    drawCircle(zoneColor(r.mmol).copy(alpha = 0.3f), radius = 9.dp.toPx(), center = Offset(x, y(r.mmol)))
                    drawCircle(zoneColor(r.mmol), radius = 4.5f.dp.toPx(), center = Offset(x, y(r.mmol)))
                }
            }
        }
    }

    Spacer(Modifier.height(16.dp))
    // Uses Russian month abbreviations, for example "5 мая · 14:30".
    val fmt = SimpleDateFormat("d MMM · HH:mm", Locale("ru"))
    items.takeLast(40).reversed().forEachIndexed { idx, r ->
        val a = remember { Animatable(0f) }   // карточки проявляются лесенкой
        // Each card waits 40 ms more than the previous one, capped at 600 ms, so the cards from
        // index 15 onward start fading in together.
        LaunchedEffect(Unit) { delay((idx * 40L).coerceAtMost(600L)); a.animateTo(1f, tween(400)) }
        Row(
            Modifier.fillMaxWidth().padding(vertical = 5.dp).alpha(a.value)
                .clip(RoundedCornerShape(18.dp)).background(PanelC).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(12.dp).background(zoneColor(r.mmol), CircleShape))
            Spacer(Modifier.width(14.dp))
            // String.format uses the default locale, so the decimal separator follows the device
            // settings.
            Text(String.format("%.1f", r.mmol), color = White, fontSize = 26.sp, fontWeight = FontWeight.Black)
            Spacer(Modifier.width(8.dp))
            Text("ммоль/л", color = Muted, fontSize = 12.sp)
            Spacer(Modifier.weight(1f))
            Column(horizontalAlignment = Alignment.End) {
                // The source tag is upper-cased, and meter readings are coloured cyan to set them
                // apart from scans.
                Text(r.source.uppercase(), color = if (r.source == HistoryStore.METER) Cyan else Muted,
                    fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
                Text(fmt.format(Date(r.at)), color = Muted, fontSize = 12.sp)
            }
        }
    }
}
