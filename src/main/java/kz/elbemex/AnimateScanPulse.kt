package kz.elbemex

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween

/** Animates the value up to 1 over 1200 ms. */
suspend fun animateScanPulse(s: Animatable<Float, AnimationVector1D>) {
    s.animateTo(1f, tween(1200))
}
