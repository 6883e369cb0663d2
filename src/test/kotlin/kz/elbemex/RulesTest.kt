package kz.elbemex

import androidx.test.core.app.ApplicationProvider
import kotlin.math.exp
import kotlin.math.pow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules that the history, chat and profile jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun r(v: Double) = Reading(0L, v, HistoryStore.SCAN, 70.0)

    @Test fun localBotTakesTheFirstMatchingBranch() {
        val high = listOf(r(5.0), r(11.0))
        // emergency words win over every other topic
        assertTrue(LocalBot.reply("Высокий сахар и рвота", high).startsWith("Это тревожные признаки."))
        // medication comes before low sugar, and keeps its diagnosis note unless there is none
        val meds = LocalBot.reply("инсулин упал", high, diagnosis = "Диабет 1 типа")
        assertTrue(meds.contains("По лекарствам:") && meds.endsWith("согласуйте с врачом."))
        assertFalse(LocalBot.reply("инсулин", high, diagnosis = "Нет диагноза").contains("Учитывая ваш диагноз"))
        assertTrue(LocalBot.reply("сахар низкий", high).contains("Если сахар низкий"))
        // "высок" sends a low-sugar question on to the high-sugar branch, graded by the last reading
        val both = LocalBot.reply("низкий или высокий?", high, name = "Дана")
        assertTrue(both.startsWith("Дана, ваш последний замер: 11.0 ммоль/л, высокий. Растёт"))
        assertTrue(both.contains("Сахар высокий."))
        assertTrue(LocalBot.reply("что делать?", emptyList()).startsWith("При высоком сахаре:"))
        // a low last reading is never called normal, and pressure or pulse questions, high or low,
        // get the pulse and pressure answer
        assertTrue(LocalBot.reply("что делать?", listOf(r(3.5))).contains("Сахар низкий. Съешьте 15 г"))
        for (q in listOf("что делать при низком давлении?", "высокое давление", "высокий пульс"))
            assertTrue(q, LocalBot.reply(q, listOf(r(6.0))).startsWith("Пульс и давление не заменяют"))
        // medical words with no topic of their own get the topic list; others are refused
        assertTrue(LocalBot.reply("холестерин", high).contains("Могу подсказать по этим темам"))
        assertTrue(LocalBot.reply("какая погода?", high).startsWith("Я отвечаю только на вопросы про глюкозу"))
    }

    @Test fun glucoseModelNeedsALongClearPulse() {
        val fs = 30.0
        // 32 s of a 75 bpm pulse wave: a systolic peak and a smaller dicrotic wave each beat
        val pulse = DoubleArray(960) { i ->
            val ph = (i / fs * 75 / 60) % 1.0
            exp(-((ph - 0.2) / 0.08).pow(2)) + 0.4 * exp(-((ph - 0.55) / 0.1).pow(2))
        }
        val r = GlucoseAiModel.estimate(pulse, fs)!!
        assertEquals(75.0, r.heartRate, 1.5)
        assertTrue(r.mmol in 2.5..12.0)
        assertNull(GlucoseAiModel.estimate(pulse.copyOf(839), fs))     // under 28 s
        assertNull(GlucoseAiModel.estimate(DoubleArray(960) { 100.0 }, fs))
    }

    @Test fun historyKeepsTheLast300Readings() {
        val store = HistoryStore(ApplicationProvider.getApplicationContext())
        for (i in 1..305) store.add(i.toDouble(), HistoryStore.METER)
        val all = store.all()
        assertEquals(300, all.size)
        assertEquals(6.0, all.first().mmol, 0.0)
        assertEquals(305.0, all.last().mmol, 0.0)
    }

    @Test fun zoneThresholdsBelongToTheHigherZone() {
        val cases = listOf(3.89 to "НИЗКИЙ", 3.9 to "НОРМА", 7.79 to "НОРМА", 7.8 to "ПОВЫШЕН",
            9.99 to "ПОВЫШЕН", 10.0 to "ВЫСОКИЙ")
        for ((v, word) in cases) assertEquals("$v", word, zoneWord(v))
        assertEquals(listOf(ZoneLow, ZoneOk, ZoneWarn, ZoneHigh), listOf(3.89, 3.9, 7.8, 10.0).map(::zoneColor))
    }
}
