/*
 * Builds the participant profile screens: a first-run onboarding form and a profile page that
 * shows stored glucose readings as summary cards and a month calendar. Both screens use
 * ProfileForm, which keeps its own editable copies of name, age and diagnosis and hands back a new
 * Profile only when the button is pressed. Readings are grouped by dayKey, a year-month-day
 * integer, and the per-day statistics and the calendar both use it. ProfileScreen keeps the
 * editing flag, and CalendarCard keeps the month offset and the picked day key in remembered
 * state.
 */
package kz.elbemex

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.delay

/** Participant profile: name, age and diagnosis. */
data class Profile(val name: String, val age: String, val diagnosis: String)

/**
 * The first entry is the default choice for a blank diagnosis. The five entries are laid out two
 * per row, so the last row holds one chip.
 */
private val DIAGNOSES = listOf("Нет диагноза", "Предиабет", "Диабет 1 типа", "Диабет 2 типа", "Другое")

/**
 * Shared by both text fields in ProfileForm so that they are styled alike.
 */
@Composable
fun inputColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedBorderColor = Cyan,
    unfocusedBorderColor = TrackC,
    focusedTextColor = White,
    unfocusedTextColor = White,
    cursorColor = Cyan,
    focusedLabelColor = Cyan,
    unfocusedLabelColor = Muted,
)

@Composable
private fun ProfileForm(initial: Profile, button: String, onSave: (Profile) -> Unit) {
    /**
     * The form state is remembered without a key, so it is seeded from initial only on first
     * composition. A later change to initial does not reset fields that are already on screen.
     */
    var name by remember { mutableStateOf(initial.name) }
    var age by remember { mutableStateOf(initial.age) }
    /**
     * A blank diagnosis falls back to the first option, so one chip is always selected.
     */
    var dx by remember { mutableStateOf(if (initial.diagnosis.isBlank()) DIAGNOSES[0] else initial.diagnosis) }

    /**
     * Names longer than 24 characters are cut off as they are typed.
     */
    OutlinedTextField(
        value = name, onValueChange = { name = it.take(24) },
        modifier = Modifier.fillMaxWidth(), label = { Text("Имя") }, shape = RoundedCornerShape(16.dp),
        colors = inputColors(), singleLine = true,
    )
    Spacer(Modifier.height(10.dp))
    /**
     * Non-digits are dropped before the length cap, so typing "4a56 7" leaves "456".
     */
    OutlinedTextField(
        value = age, onValueChange = { age = it.filter { c -> c.isDigit() }.take(3) },
        modifier = Modifier.fillMaxWidth(), label = { Text("Возраст") }, shape = RoundedCornerShape(16.dp),
        colors = inputColors(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        singleLine = true,
    )
    Spacer(Modifier.height(12.dp))
    Text("ДИАГНОЗ", color = Muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 2.sp)
    Spacer(Modifier.height(8.dp))
    /**
     * Splitting the five options into chunks of two gives rows of sizes 2, 2 and 1.
     */
    DIAGNOSES.chunked(2).forEach { row ->
        Row(Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top) {
            row.forEach { d ->
                val active = dx == d
                Box(
                    modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(23.dp))
                        .background(if (active) Brush.horizontalGradient(listOf(Cyan.copy(.25f), Blue.copy(.25f)))
                            else Brush.horizontalGradient(listOf(PanelC, PanelC)))
                        .border(1.dp, if (active) Cyan else TrackC, RoundedCornerShape(23.dp))
                        .clickable { dx = d },
                    contentAlignment = Alignment.Center,
                ) { Text(d, color = if (active) White else Muted, fontSize = 13.sp, fontWeight = FontWeight.Bold) }
            }
            // A one-chip row gets a weighted spacer so its chip keeps half the width instead of
            // spanning the whole row.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    Spacer(Modifier.height(10.dp))
    /**
     * The button is disabled for a blank name, and the click handler checks again. The name is
     * trimmed on save, while age is saved as typed and may be empty.
     */
    GradientButton(button, Modifier.fillMaxWidth(), enabled = name.isNotBlank()) {
        if (name.isNotBlank()) onSave(Profile(name.trim(), age, dx))
    }
}

@Composable
fun Onboarding(onDone: (Profile) -> Unit) {
    // The alpha starts at 0 and fades the whole column in over 800 ms, once per entry into
    // composition.
    val alpha = remember { Animatable(0f) }
    LaunchedEffect(Unit) { alpha.animateTo(1f, tween(800)) }
    Box(Modifier.fillMaxSize().background(Navy), contentAlignment = Alignment.TopStart) {
        Cosmos {
            Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                    .padding(24.dp).alpha(alpha.value),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Spacer(Modifier.height(30.dp))
                Text("Добро пожаловать", color = White, fontSize = 30.sp, fontWeight = FontWeight.Black,
                    textAlign = TextAlign.Center)
                Text("в ElbeMex", color = Blue, fontSize = 30.sp, fontWeight = FontWeight.Black)
                Spacer(Modifier.height(8.dp))
                Text("Расскажите о себе, чтобы советы были точнее", color = Muted, fontSize = 14.sp,
                    textAlign = TextAlign.Center)
                Spacer(Modifier.height(26.dp))
                // An empty profile starts the form with blank fields and the first diagnosis
                // selected.
                ProfileForm(Profile("", "", ""), "НАЧАТЬ", onDone)
            }
        }
    }
}

/**
 * The day is read in the default time zone. MONTH is zero-based, so 1 is added. For year Y,
 * Calendar month 2 and day 5 the key is Y*10000 + 305, which sorts and compares like a date.
 */
private fun dayKey(ms: Long) = Calendar.getInstance().run {
    timeInMillis = ms
    get(Calendar.YEAR) * 10000 + (get(Calendar.MONTH) + 1) * 100 + get(Calendar.DAY_OF_MONTH)
}

@Composable
fun ProfileScreen(readings: List<Reading>, profile: Profile, onSave: (Profile) -> Unit) {
    var editing by remember { mutableStateOf(false) }
    // 7.8 mmol/L and above counts as high. The calendar uses the same threshold for strong fills
    // and dark text.
    val high = readings.filter { it.mmol >= 7.8 }
    // Distinct days are counted, not readings, so three high readings spread over two days give 2.
    val highDays = high.map { dayKey(it.at) }.toSet().size

    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            Modifier.size(68.dp).clip(CircleShape).background(
                Brush.linearGradient(listOf(Cyan, Blue, Color(0xFF6A5BFF)))),
            contentAlignment = Alignment.Center,
        ) {
            // The avatar shows the first letter in upper case, or "?" when the name is blank.
            Text(profile.name.take(1).uppercase().ifBlank { "?" },
                color = White, fontSize = 30.sp, fontWeight = FontWeight.Black)
        }
        Spacer(Modifier.width(16.dp))
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start) {
            Text(profile.name.ifBlank { "Без имени" }, color = White, fontSize = 24.sp,
                fontWeight = FontWeight.Black)
            // Age and diagnosis are joined with a dot, and either is skipped when blank. If both
            // are blank the placeholder text is shown.
            Text(listOfNotNull(profile.age.takeIf { it.isNotBlank() }?.let { "$it лет" },
                profile.diagnosis.takeIf { it.isNotBlank() }).joinToString(" · ")
                .ifBlank { "Профиль не заполнен" },
                color = Muted, fontSize = 13.sp)
        }
        // Toggles the inline edit form below the header.
        Text(if (editing) "ЗАКРЫТЬ" else "ИЗМЕНИТЬ",
            color = Cyan, fontSize = 12.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp,
            modifier = Modifier.clickable { editing = !editing }.padding(8.dp))
    }

    Spacer(Modifier.height(18.dp))
    if (editing) {
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(PanelC).padding(16.dp),
            horizontalAlignment = Alignment.Start) {
            // A save passes the new profile up and closes the form.
            ProfileForm(profile, "СОХРАНИТЬ") { onSave(it); editing = false }
        }
        Spacer(Modifier.height(18.dp))
    }

    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top) {
        StatCard("ЗАМЕРОВ", "${readings.size}", Cyan, Modifier.weight(1f))
        // An empty list shows a dash instead of formatting the average of nothing.
        StatCard("СРЕДНИЙ", if (readings.isEmpty()) "—" else "%.1f".format(readings.map { it.mmol }.average()), ZoneOk, Modifier.weight(1f))
        // The count is highlighted only when at least one day had a high reading.
        StatCard("ДНЕЙ С ВЫСОКИМ", "${highDays}", if (highDays > 0) ZoneWarn else Muted, Modifier.weight(1f))
    }

    Spacer(Modifier.height(18.dp))
    CalendarCard(readings)
}

/**
 * Shows a large coloured value above a small muted label. The caller's modifier comes first so
 * that the weight set in the row applies.
 */
@Composable
private fun StatCard(label: String, value: String, color: Color, modifier: Modifier) {
    Column(modifier.clip(RoundedCornerShape(20.dp)).background(PanelC).padding(14.dp),
        horizontalAlignment = Alignment.Start) {
        Text(value, color = color, fontSize = 26.sp, fontWeight = FontWeight.Black)
        Text(label, color = Muted, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
    }
}

@Composable
private fun CalendarCard(readings: List<Reading>) {
    // The offset never goes above 0, because the forward arrow only increments while it is
    // negative.
    var offset by remember { mutableStateOf(0) }          // 0 = текущий месяц, -1 = прошлый
    var picked by remember { mutableStateOf<Int?>(null) }  // key дня, на который нажали

    // Setting the first day before adding the offset makes cal point at the first day of the shown
    // month. The weekday of that day is what firstCol needs.
    val cal = Calendar.getInstance().apply { set(Calendar.DAY_OF_MONTH, 1); add(Calendar.MONTH, offset) }
    val year = cal.get(Calendar.YEAR)
    val month = cal.get(Calendar.MONTH)
    val daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH)
    // DAY_OF_WEEK runs from Sunday=1 to Saturday=7. Adding 5 modulo 7 maps Monday 2 to column 0
    // and Sunday 1 to column 6.
    val firstCol = (cal.get(Calendar.DAY_OF_WEEK) + 5) % 7   // 0 = понедельник

    // Readings are bucketed by the same key that each grid cell builds, so a lookup joins the two.
    val byDay = readings.groupBy { dayKey(it.at) }
    val today = dayKey(System.currentTimeMillis())

    // "LLLL" gives the stand-alone month name, which is then capitalised for the header.
    val monthName = SimpleDateFormat("LLLL yyyy", Locale("ru"))
        .format(cal.time).replaceFirstChar { it.uppercase() }

    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(26.dp)).background(PanelC).padding(16.dp),
        horizontalAlignment = Alignment.Start) {

        // Шапка с навигацией
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Changing month clears the picked day, since that key belongs to the month being
            // left.
            Text("‹", color = White, fontSize = 28.sp,
                modifier = Modifier.clickable { offset -= 1; picked = null }.padding(horizontal = 10.dp))
            Text(monthName, color = White, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            Text("›", color = White, fontSize = 28.sp,
                modifier = Modifier.clickable { if (offset < 0) { offset += 1; picked = null } }.padding(horizontal = 10.dp))
        }
        Spacer(Modifier.height(10.dp))

        // Дни недели
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top) {
            listOf("Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс").forEach {
                Text(it, color = Muted, fontSize = 11.sp, textAlign = TextAlign.Center, modifier = Modifier.weight(1f))
            }
        }
        Spacer(Modifier.height(6.dp))

        // Сетка дней
        val cells = firstCol + daysInMonth
        // This is the ceiling of cells/7. For example, firstCol 6 plus 31 days is 37 cells, and
        // (37+6)/7 gives 6 rows.
        val rows = (cells + 6) / 7
        for (r in 0 until rows) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top) {
                for (c in 0 until 7) {
                    // This maps the grid position to a day of the month. With firstCol 6, cell r=0
                    // c=0 gives -5, which falls outside 1..daysInMonth, so the cell stays empty.
                    val day = r * 7 + c - firstCol + 1
                    Box(Modifier.weight(1f).aspectRatio(1f).padding(3.dp), contentAlignment = Alignment.Center) {
                        if (day in 1..daysInMonth) {
                            // This builds the same integer as dayKey, so it matches the keys in
                            // byDay and today.
                            val key = year * 10000 + (month + 1) * 100 + day
                            // The highest reading of the day sets the cell colour. It is null when
                            // the day has no readings.
                            val worst = byDay[key]?.maxOf { it.mmol }
                            // каскадная анимация появления — день за днём
                            val a = remember(key) { Animatable(0f) }
                            // Each day waits 14 ms times its number before a 350 ms fade, so day
                            // 31 starts at 434 ms and is fully shown at 784 ms.
                            LaunchedEffect(key) { delay(day * 14L); a.animateTo(1f, tween(350)) }
                            // High days get a strong fill at 0.9 alpha and other days with
                            // readings a faint one at 0.35. Today gets a white ring, and only days
                            // with readings can be tapped. Tapping the picked day again clears it.
                            Box(
                                Modifier.fillMaxSize().alpha(a.value).clip(CircleShape)
                                    .background(if (worst != null) zoneColor(worst).copy(alpha = if (worst >= 7.8) 0.9f else 0.35f) else Color.Transparent)
                                    .border(if (key == today) 2.dp else 0.dp,
                                        if (key == today) White else Color.Transparent, CircleShape)
                                    .clickable(enabled = worst != null) { picked = if (picked == key) null else key },
                                contentAlignment = Alignment.Center,
                            ) {
                                // Text is dark on strong fills, white on faint ones and muted on
                                // days with no readings.
                                Text("$day", color = when { worst == null -> Muted; worst >= 7.8 -> Navy; else -> White },
                                    fontSize = 13.sp, fontWeight = if (worst != null) FontWeight.Black else FontWeight.Normal)
                            }
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(8.dp))
        // Легенда
        Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
            // The legend lists four colours taken from the same palette names that the calendar
            // fills depend on.
            LegendDot(ZoneOk, "норма"); LegendDot(ZoneWarn, "повышен")
            LegendDot(ZoneHigh, "высокий"); LegendDot(ZoneLow, "низкий")
        }

        // Замеры выбранного дня
        picked?.let { key ->
            byDay[key]?.let { dayList ->
                Spacer(Modifier.height(12.dp))
                // The formatter is created only when a day is picked and that day has readings.
                val fmt = SimpleDateFormat("HH:mm", Locale("ru"))
                // The picked day's readings are listed by time, earliest first.
                dayList.sortedBy { it.at }.forEach { r ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(10.dp).background(zoneColor(r.mmol), CircleShape))
                        Spacer(Modifier.width(10.dp))
                        Text("%.1f ммоль/л".format(r.mmol), color = White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.weight(1f))
                        // Each row shows the reading's source and its local time of day.
                        Text("${r.source} · ${fmt.format(Date(r.at))}", color = Muted, fontSize = 12.sp)
                    }
                }
            }
        }
    }
}

/**
 * Draws a small coloured dot with a muted caption, as one legend entry.
 */
@Composable
private fun LegendDot(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(9.dp).background(color, CircleShape))
        Spacer(Modifier.width(5.dp)); Text(label, color = Muted, fontSize = 11.sp)
    }
}
