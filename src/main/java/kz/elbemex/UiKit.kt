/*
 * Shared Compose pieces for a screen that reads a value in ммоль/л: a palette, two threshold
 * functions, an animated star backdrop, two pill buttons, a circular scan gauge, a horizontal zone
 * bar and a waveform line. zoneColor and zoneWord turn a value into one of four bands, and
 * ScanGauge and GlucoseStick use those bands to color a finished result. Both the gauge and the
 * bar map a value linearly from 2 to 12 onto 0..1, so a given value sits at the same fraction on
 * each. Each composable runs its own infinite transitions and shares nothing with the others
 * except the top-level constants.
 */
package kz.elbemex

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

val Navy = Color(0xFF010217)
val Navy2 = Color(0xFF040B33)
val PanelC = Color(0xFF0B1238)
val Blue = Color(0xFF1E90FF)
val Cyan = Color(0xFF19D3FF)
val White = Color(0xFFFFFFFF)
val Muted = Color(0xFF8FA0C8)
val TrackC = Color(0xFF121B45)
/**
 * The four zone colors are picked through zoneColor and also appear as fixed stops in the
 * GlucoseStick gradient.
 */
val ZoneLow = Color(0xFFFF5C7A)
val ZoneOk = Color(0xFF35E5A0)
val ZoneWarn = Color(0xFFFFA83D)
val ZoneHigh = Color(0xFFFF4D5E)

/**
 * Each band includes its lower bound, so 3.9 is already ZoneOk and 10.0 is ZoneHigh; NaN fails
 * every comparison and falls to ZoneHigh.
 */
fun zoneColor(v: Double): Color = when { v < 3.9 -> ZoneLow; v < 7.8 -> ZoneOk; v < 10.0 -> ZoneWarn; else -> ZoneHigh }
/**
 * The cut points must stay identical to zoneColor so that the label and the color of a reading
 * agree.
 */
fun zoneWord(v: Double): String = when { v < 3.9 -> "НИЗКИЙ"; v < 7.8 -> "НОРМА"; v < 10.0 -> "ПОВЫШЕН"; else -> "ВЫСОКИЙ" }

// ---------- КОСМОС ----------
@Composable
fun Cosmos(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // t climbs linearly from 0 to 1 over 40 s and then restarts, driving every star's drift and
    // sway.
    val t by rememberInfiniteTransition(label = "cosmos").animateFloat(
        0f, 1f, infiniteRepeatable(tween(40000, easing = LinearEasing)), label = "t")
    // Each of the 26 stars gets a random x and y in 0..1 and a speed factor in 0.4..1.4; remember
    // keeps them fixed across recompositions.
    val seeds = remember { List(26) { Triple(Math.random().toFloat(), Math.random().toFloat(), 0.4f + Math.random().toFloat()) } }
    Box(modifier.fillMaxSize().background(Brush.verticalGradient(listOf(Navy, Navy2, Navy)))) {
        Canvas(Modifier.fillMaxSize()) {
            seeds.forEach { (x0, y0, sp) ->
                val py = ((y0 - t * sp) % 1f + 1f) % 1f
                // Horizontal sway is at most 3% of the width; the y0 * 9 term gives each star its
                // own phase.
                val px = x0 + 0.03f * sin(2f * Math.PI.toFloat() * t * sp + y0 * 9f)
                // Alpha is 0.1 at the top and bottom edges and peaks at 0.35 mid-screen, so stars
                // fade out where they wrap.
                val a = 0.1f + 0.25f * sin(PI.toFloat() * py)
                // Radius runs from about 1.9 dp to 3.7 dp, larger for faster stars.
                drawCircle(Cyan.copy(alpha = a), radius = (1.2f + 1.8f * sp).dp.toPx(),
                    center = Offset(size.width * px, size.height * py))
            }
        }
        // Drawn after the Canvas, so the content sits on top of the stars.
        content()
    }
}

// ---------- КНОПКИ ----------
@Composable
fun GradientButton(text: String, modifier: Modifier = Modifier, pulse: Boolean = true,
                   enabled: Boolean = true, onClick: () -> Unit) {
    // The button scales between 1 and 1.025 every 1.1 s; with pulse false both ends are 1f and the
    // scale stays fixed.
    val tr = rememberInfiniteTransition(label = "btn")
    val s by tr.animateFloat(1f, if (pulse) 1.025f else 1f,
        infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "bs")
    // A disabled button is dimmed, so a tap that does nothing is seen not to.
    Box(modifier.scale(s).alpha(if (enabled) 1f else 0.45f).height(58.dp).clip(RoundedCornerShape(29.dp))
        .background(Brush.horizontalGradient(listOf(Cyan, Blue, Color(0xFF3A5BFF))))
        .clickable(enabled = enabled, onClick = onClick), contentAlignment = Alignment.Center) {
        // A height of 58 dp with a 29 dp corner radius rounds the ends fully into a pill.
        Text(text, color = White, fontSize = 15.sp, fontWeight = FontWeight.Black, letterSpacing = 2.sp)
    }
}

/**
 * Same 58 dp pill and text styling as GradientButton, but with a flat PanelC fill and no pulse or
 * disabled state.
 */
@Composable
fun GhostButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    Box(modifier.height(58.dp).clip(RoundedCornerShape(29.dp)).background(PanelC)
        .clickable(onClick = onClick), contentAlignment = Alignment.Center) {
        Text(text, color = White, fontSize = 15.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    }
}

// ---------- ДВИГАТЕЛЬ-КОЛЬЦО ----------
@Composable
fun ScanGauge(running: Boolean, progress: Float, value: Double?, resultKey: Long) {
    // The gauge has three states: running shows progress, stopped with a value shows the result
    // counting up, and anything else shows an idle dash. One transition spins a comet ring once
    // per 2.6 s and pulses the glow between 0.85 and 1.
    val inf = rememberInfiniteTransition(label = "gauge")
    val spin by inf.animateFloat(0f, 360f, infiniteRepeatable(tween(2600, easing = LinearEasing)), label = "spin")
    val pulse by inf.animateFloat(0.85f, 1f, infiniteRepeatable(tween(1300), RepeatMode.Reverse), label = "pulse")
    // Smoothing progress over 350 ms lets the arc, the ticks and the percent glide when progress
    // jumps.
    val shownProgress by animateFloatAsState(progress, tween(350), label = "prog")
    // count holds the number shown and used for the result arc; it is remembered so it survives
    // recomposition.
    val count = remember { Animatable(0f) }
    // A change to either key cancels the running animation and restarts from 0, so resultKey can
    // replay the count-up for an unchanged value; with a null value count stays at 0.
    LaunchedEffect(resultKey, value) {
        count.snapTo(0f)
        if (value != null) count.animateTo(value.toFloat(), tween(1400))
    }
    // Cyan is used while scanning or with no value; the zone color appears only for a finished
    // result.
    val accent = if (!running && value != null) zoneColor(value) else Cyan
    // The fill follows the animated count, not the final value, so the ring grows with the number;
    // value 7.0 ends at (7-2)/10 = 0.5, half the ring, and anything at or below 2 or at or above
    // 12 clamps.
    val fill = if (value != null) ((count.value - 2f) / 10f).coerceIn(0f, 1f) else 0f
    Box(Modifier.size(310.dp), contentAlignment = Alignment.Center) {
        Canvas(Modifier.size(310.dp)) {
            val c = Offset(size.width / 2, size.height / 2)
            // The 26 dp inset keeps the 18 dp strokes and the end dots inside the 310 dp canvas.
            val r = size.width / 2 - 26.dp.toPx()
            val sw = 14.dp.toPx()
            // гало
            drawCircle(Brush.radialGradient(listOf(accent.copy(alpha = 0.3f * pulse), Color.Transparent), center = c, radius = size.width / 2),
                radius = size.width / 2, center = c)
            // трек
            drawArc(TrackC, 0f, 360f, false, topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
                style = Stroke(sw))
            if (running) {
                // Rotating a transparent-to-cyan sweep gradient by spin makes a bright tail chase
                // around the track.
                withTransform({ rotate(spin, c) }) {
                    drawArc(Brush.sweepGradient(listOf(Color.Transparent, Cyan.copy(alpha = 0.0f), Cyan.copy(alpha = 0.55f)), c),
                        0f, 360f, false, topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2), style = Stroke(sw))
                }
                // Compose measures angles clockwise from 3 o'clock, so -90 starts at the top;
                // progress 0.25 gives 0, putting the dot at 3 o'clock.
                val ang = shownProgress * 360f - 90f
                drawArc(Brush.sweepGradient(listOf(Cyan, Blue, Color(0xFF6A5BFF), Cyan), c),
                    -90f, shownProgress.coerceIn(0f, 1f) * 360f, false, topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
                    style = Stroke(18.dp.toPx(), cap = StrokeCap.Round))
                // неоновая точка на конце дуги
                val rad = ang * PI.toFloat() / 180f
                // Because y grows downward, a positive sine moves the dot down, which matches the
                // clockwise arc.
                val px = c.x + r * cos(rad); val py = c.y + r * sin(rad)
                drawCircle(White.copy(alpha = 0.35f * pulse), 16.dp.toPx(), Offset(px, py))
                drawCircle(White, 7.dp.toPx(), Offset(px, py))
            } else if (value != null) {
                drawArc(Brush.sweepGradient(listOf(accent.copy(alpha = 0.55f), accent, accent.copy(alpha = 0.55f)), c),
                    -90f, fill * 360f, false, topLeft = Offset(c.x - r, c.y - r), size = Size(r * 2, r * 2),
                    style = Stroke(18.dp.toPx(), cap = StrokeCap.Round))
                // Same end-dot placement as the scanning branch, driven by fill instead of
                // progress.
                val ang = 360f * fill - 90f
                val rad = ang * PI.toFloat() / 180f
                val px = c.x + r * cos(rad); val py = c.y + r * sin(rad)
                drawCircle(accent.copy(alpha = 0.4f * pulse), 18.dp.toPx(), Offset(px, py))
                drawCircle(White, 7.dp.toPx(), Offset(px, py))
            }
            // засечки шкалы
            for (i in 0 until 60) {
                // There are 60 ticks, one every 6°; every fifth is 9 dp long and the rest 4 dp,
                // drawn 22 dp inside the ring.
                val f = i / 60f
                val a = f * 2f * PI.toFloat() - PI.toFloat() / 2f
                val r1 = r - 22.dp.toPx()
                val r2 = r1 - (if (i % 5 == 0) 9.dp.toPx() else 4.dp.toPx())
                // A tick lights when its fraction is at or below the current progress while
                // scanning, or at or below the fill for a result.
                val lit = (running && f <= shownProgress) || (!running && value != null && f <= fill)
                drawLine(if (lit) accent.copy(alpha = 0.9f) else Color(0xFF1C2760),
                    Offset(c.x + r1 * cos(a), c.y + r1 * sin(a)),
                    Offset(c.x + r2 * cos(a), c.y + r2 * sin(a)), 2.dp.toPx())
            }
        }
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            when {
                running -> {
                    // toInt truncates, so 0.999 shows 99%; the clamp keeps out-of-range progress
                    // within 0..100.
                    Text("${(shownProgress * 100).toInt().coerceIn(0, 100)}%", color = White, fontSize = 64.sp, fontWeight = FontWeight.Black)
                    Text("СКАНИРОВАНИЕ", color = Cyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 3.sp)
                }
                value != null -> {
                    // format uses the default locale, so the decimal separator may be a comma,
                    // matching the "3,9" labels below.
                    Text("%.1f".format(count.value), color = White, fontSize = 72.sp, fontWeight = FontWeight.Black)
                    Text("ммоль/л", color = Muted, fontSize = 15.sp)
                }
                else -> {
                    Text("—", color = Muted, fontSize = 72.sp, fontWeight = FontWeight.Black)
                    Text("ГОТОВ К СКАНУ", color = Muted, fontSize = 12.sp, letterSpacing = 3.sp)
                }
            }
        }
    }
}

// ---------- ГОРИЗОНТАЛЬНАЯ ШКАЛА ----------
@Composable
fun GlucoseStick(value: Double?) {
    // A value maps to (v-2)/10, e.g. 5.0 gives 0.3; with no value the target rests at the middle
    // even though no slider is drawn.
    val target = if (value != null) ((value - 2.0) / 10.0).toFloat().coerceIn(0f, 1f) else 0.5f
    // Low damping and stiffness give a slow spring that overshoots and wobbles before settling.
    val pos by animateFloatAsState(target,
        spring(dampingRatio = 0.45f, stiffness = 50f),
        label = "stick")
    val g = rememberInfiniteTransition(label = "sg")
    val glow by g.animateFloat(0.5f, 1f, infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "g")

    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        Canvas(Modifier.fillMaxWidth().height(64.dp)) {
            // The bar is 14 dp tall and spans the width, with its top 6 dp below a centered
            // position; the third and fourth fields are width and height.
            val bar = RectF(0f, size.height / 2 - 7.dp.toPx() + 6.dp.toPx(), size.width, 14.dp.toPx())
            // Under the same (v-2)/10 mapping the stops at 0.19 and 0.58 fall at 3.9 and 7.8;
            // between neighboring stops the colors blend.
            drawRoundRect(Brush.horizontalGradient(
                0f to ZoneLow, 0.12f to ZoneLow,
                0.19f to ZoneOk, 0.58f to ZoneOk,
                0.66f to ZoneWarn, 0.78f to ZoneWarn,
                0.84f to ZoneHigh, 1f to ZoneHigh
            ), Offset(bar.left, bar.top), Size(bar.width, bar.height), CornerRadius(bar.height / 2))
            if (value != null) {
                // x follows the animated spring position, while the color comes straight from
                // value, so the color changes at once as the slider glides.
                val x = pos * size.width
                val col = zoneColor(value)
                // ползунок с ореолом свечения
                drawRoundRect(col.copy(alpha = 0.35f * glow), Offset(x - 11.dp.toPx(), bar.top - 14.dp.toPx()),
                    Size(22.dp.toPx(), 28.dp.toPx() + bar.height), CornerRadius(11.dp.toPx()))
                drawRoundRect(White, Offset(x - 3.5.dp.toPx(), bar.top - 10.dp.toPx()),
                    Size(7.dp.toPx(), 20.dp.toPx() + bar.height), CornerRadius(3.5.dp.toPx()))
            }
        }
        Box(Modifier.fillMaxWidth()) {
            Text("2", color = Muted, fontSize = 11.sp, modifier = Modifier.align(Alignment.CenterStart))
            Text("3,9 · 7,8 · 10", color = Muted, fontSize = 11.sp, modifier = Modifier.align(Alignment.Center))
            Text("12", color = Muted, fontSize = 11.sp, modifier = Modifier.align(Alignment.CenterEnd))
        }
    }
}

// ---------- ПУЛЬС-ЛИНИЯ (сигнал без тренда) ----------
@Composable
fun PulseLine(values: List<Double>, running: Boolean, color: Color) {
    // phase loops from 0 to 1 every 2.6 s and scrolls only the synthetic pulse.
    val phase by rememberInfiniteTransition(label = "pl").animateFloat(0f, 1f,
        infiniteRepeatable(tween(2600, easing = LinearEasing)), label = "ph")
    Canvas(Modifier.fillMaxWidth().height(80.dp)) {
        val path = Path()
        // The real signal is drawn only while running with at least 21 samples; otherwise the
        // synthetic pulse is shown.
        if (!running || values.size <= 20) {
            // ожидание: бегущий синтетический импульс
            val n = 160
            // Inclusive range, so 161 points span the full width from x = 0 to x = width.
            for (i in 0..n) {
                val x = size.width * i / n
                val u = i.toFloat() / n
                // The wrap keeps t in 0..1 when u - phase goes negative. The factor 2.2 puts about
                // 2.2 pulse periods across the width, and phase 0→1 scrolls them by two whole
                // periods, so the loop from 1 back to 0 does not jump.
                val t = ((u * 2.2f - phase * 2f) % 1f).let { if (it < 0) it + 1f else it }
                // Kotlin in-ranges include both ends, so at a shared boundary such as 0.44 the
                // earlier branch wins; the shape is a small rise, a dip, a tall 0.55 peak, a
                // deeper dip and then a gentle half-sine bump.
                val spike = when {
                    t in 0.40f..0.44f -> 0.10f
                    t in 0.44f..0.48f -> -0.12f
                    t in 0.48f..0.52f -> 0.55f
                    t in 0.52f..0.56f -> -0.25f
                    t in 0.62f..0.72f -> 0.08f * sin((t - 0.62f) / 0.1f * PI.toFloat())
                    else -> 0f
                }
                // The baseline is at 55% of the height; positive spike values lift the line
                // because y grows downward.
                val y = size.height * 0.55f - size.height * spike
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
        } else {
            // detrend: центрированное скользящее среднее (k=25) — форма сохранена, тренд волны убран
            val k = 25
            // The window reaches up to 12 samples on each side and is clipped at the ends, so
            // index 0 averages only samples 0..12.
            val d = values.mapIndexed { i, v ->
                val w = values.subList(maxOf(0, i - k / 2), minOf(values.size - 1, i + k / 2) + 1).average()
                v - w
            }
            // The 1e-9 floor avoids dividing by zero when every sample is equal; such a flat
            // signal then draws at 90% of the height.
            val lo = d.min(); val hi = d.max(); val rng = (hi - lo).coerceAtLeast(1e-9)
            d.forEachIndexed { i, v ->
                val x = size.width * i / (d.size - 1f)
                // Samples are scaled into the band from 10% to 90% of the height, with higher
                // values drawn higher.
                val y = size.height - (((v - lo) / rng).toFloat()) * size.height * 0.8f - size.height * 0.1f
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
        }
        // A wide, faint stroke under the thin gradient stroke gives the line its glow.
        drawPath(path, color.copy(alpha = 0.25f), style = Stroke(9.dp.toPx(), cap = StrokeCap.Round))
        drawPath(path, Brush.horizontalGradient(listOf(Blue.copy(alpha = 0.2f), color, White)),
            style = Stroke(2.5.dp.toPx(), cap = StrokeCap.Round))
    }
}

/**
 * Holds the left and top edges plus the width and height, not the right and bottom edges.
 */
private data class RectF(val left: Float, val top: Float, val width: Float, val height: Float)
