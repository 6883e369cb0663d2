package kz.elbemex

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Общий (между экранами) статус последнего измерения. */
object ScanState {
    /**
     * Properties backed by mutableStateOf are Compose snapshot state, so any screen reading them
     * recomposes when they change.
     */
    var running by mutableStateOf(false)
    var progress by mutableStateOf(0f)
    var finger by mutableStateOf(false)
    var wave by mutableStateOf(listOf<Double>())
    var message by mutableStateOf("")                 // подсказка пользователю
    var result by mutableStateOf<GlucoseAiModel.Result?>(null)
    var resultAt by mutableStateOf(0L)
    var captureMs by mutableStateOf(0L)               // время CSV последнего скана
    var usedCapture by mutableStateOf(0L)             // captureMs скана, уже записанного в пару
    var startTick by mutableStateOf(0)                // сигнал запуска замера
    /**
     * This is a plain field, not snapshot state, so updating it never triggers recomposition.
     */
    var startConsumed = 0                             // последний обработанный startTick
    var saveTick by mutableStateOf(0)                 // сигнал «сохранить результат»
    var saveConsumed = 0                              // последний обработанный saveTick

    // подпись замера (участник, приём пищи)
    var pendingGlucose: Double = 0.0
    var pendingParticipant: String = "P1"
    var pendingMeal: String = "натощак"
}
