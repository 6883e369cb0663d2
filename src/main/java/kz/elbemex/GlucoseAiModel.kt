/*
 * Turns a raw camera PPG sample array into a glucose estimate in mmol/L. estimate wraps compute,
 * which rejects short recordings, band-passes the signal to 0.7–8 Hz with a DFT, trims its ends
 * and measures its spread. beatFeatures then picks the signal polarity with the most regular peak
 * spacing and takes per-beat shape medians and heart-rate-variability figures, and bandPowers adds
 * four relative spectral band powers. Each named feature is standardized with MU and SD, weighted
 * by W, added to BIAS and clamped, so FEATS, MU, SD and W must stay aligned index by index.
 */
package kz.elbemex

import android.util.Log
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Estimates blood glucose (mmol/L) from a camera PPG signal with a linear model
 * over standardized pulse-wave features.
 */
object GlucoseAiModel {
    /**
     * compute needs at least this many seconds of samples: at fs = 30 Hz that is 840 samples.
     */
    const val MIN_SECONDS = 28.0
    /**
     * beatFeatures requires this many peaks and at least one fewer inter-peak intervals inside
     * 0.4–1.6 s.
     */
    private const val MIN_BEATS = 14

    /**
     * heartRate and quality repeat the hr and sqi features (0.0 if absent), and features is a copy
     * of the whole feature map.
     */
    data class Result(
        val mmol: Double,
        val heartRate: Double,
        val quality: Double,
        val features: Map<String, Double> = emptyMap(),
    )

    const val ERROR_MMOL = 0.7

    /**
     * Position in this list is the index into MU, SD and W, while compute looks features up by
     * name.
     */
    private val FEATS = listOf(
        "amp", "amp_cv",
        "apg_ba", "apg_da",
        "area_ratio",
        "fall", "hr",
        "p_05_1", "p_1_2", "p_2_4", "p_4_8",
        "rise", "rmssd", "sdnn", "sqi", "vpg_peak", "w50",
    )
    /**
     * Per-feature means, used both to standardize and as the fallback value for a missing or NaN
     * feature.
     */
    private val MU = doubleArrayOf(2.5668,0.4747,-1.3673,0.7329,0.4774,0.4673,68.3197,0.4160,0.4643,0.1002,0.0159,0.3951,259.6875,184.9141,0.9211,5.2040,0.3978)
    private val SD = doubleArrayOf(0.6158,0.3582,0.2156,0.2910,0.0610,0.0922,10.6435,0.2755,0.2537,0.0929,0.1028,0.0878,199.6690,125.5260,0.0926,1.7827,0.1196)
    private val BIAS = 5.6182
    /**
     * With every feature at its mean, each term is zero and the estimate is exactly BIAS.
     */
    private val W = doubleArrayOf(-0.0367,0.0256,0.0292,0.0628,-0.0204,-0.0530,0.0510,-0.0537,0.0521,-0.0078,-0.0338,-0.0708,0.0226,0.0055,-0.0182,0.0082,-0.0116)

    /**
     * Any exception thrown while computing becomes null, so callers see failures and rejected
     * recordings the same way.
     */
    fun estimate(ppg: DoubleArray, fs: Double): Result? =
        try { compute(ppg, fs) } catch (e: Exception) { null }

    private fun compute(x: DoubleArray, fs: Double): Result? {
        if (x.size < MIN_SECONDS * fs) return null
        val xf = bandpass(x, fs, 0.7, 8.0)
        // Two seconds are dropped from each end of the filtered signal, e.g. 60 samples at 30 Hz.
        val trim = (2 * fs).toInt()
        if (xf.size <= trim * 2 + 10) return null
        val xb = xf.copyOfRange(trim, xf.size - trim)
        val sd = stdev(xb)
        // A flat signal is rejected here because amp is divided by this spread next.
        if (sd < 1e-9) return null
        val f = beatFeatures(xb, fs) ?: return null
        // Dividing by the overall spread makes amp independent of the signal's absolute scale.
        f["amp"] = (f["amp"] ?: return null) / sd
        val bp = bandPowers(xb, fs)
        f["p_05_1"] = bp[0]; f["p_1_2"] = bp[1]; f["p_2_4"] = bp[2]; f["p_4_8"] = bp[3]

        // Missing or NaN features fall back to the mean, contributing nothing
        var y = BIAS
        for (i in FEATS.indices) {
            val v = f[FEATS[i]] ?: MU[i]
            val vv = if (v.isNaN()) MU[i] else v
            // Example: hr = 78.96 is one SD above its mean, so it adds about 0.051 mmol/L.
            y += ((vv - MU[i]) / SD[i]) * W[i]
        }
        val mmol = y.coerceIn(2.5, 12.0)
        return Result(mmol, f["hr"] ?: 0.0, f["sqi"] ?: 0.0, HashMap(f))
    }

    /**
     * Population standard deviation, dividing by n; an empty array gives 0.0.
     */
    private fun stdev(a: DoubleArray): Double {
        if (a.isEmpty()) return 0.0
        val m = a.average()
        return sqrt(a.sumOf { (it - m) * (it - m) } / a.size)
    }

    // DFT band-pass: keeps only the bins between lo and hi Hz
    private fun bandpass(x: DoubleArray, fs: Double, lo: Double, hi: Double): DoubleArray {
        val n = x.size
        val mean = x.average()
        val c = DoubleArray(n) { cos(2 * PI * it / n) }
        val s = DoubleArray(n) { sin(2 * PI * it / n) }
        // Frequency f maps to bin f·n/fs. With n = 900 and fs = 30, bins 21..240 are kept, and bin
        // 0 is always excluded.
        val kLo = maxOf(1, ceil(lo * n / fs).toInt())
        val kHi = minOf(n / 2, floor(hi * n / fs).toInt())
        val re = DoubleArray(kHi + 1)
        val im = DoubleArray(kHi + 1)
        for (k in kLo..kHi) {
            var r = 0.0; var im0 = 0.0
            for (t in 0 until n) {
                // Reducing k·t modulo n reuses one table of n cosines and sines, and the Long
                // product cannot overflow for long recordings.
                val idx = ((k.toLong() * t) % n).toInt()
                val v = x[t] - mean
                r += v * c[idx]
                im0 -= v * s[idx]
            }
            re[k] = r; im[k] = im0
        }
        val out = DoubleArray(n)
        for (t in 0 until n) {
            var acc = 0.0
            for (k in kLo..kHi) {
                val idx = ((k.toLong() * t) % n).toInt()
                acc += re[k] * c[idx] - im[k] * s[idx]
            }
            // Only positive-frequency bins were summed, so doubling stands in for their conjugate
            // halves when rebuilding a real signal.
            out[t] = 2.0 * acc / n
        }
        return out
    }

    private fun bandPowers(x: DoubleArray, fs: Double): DoubleArray {
        val n = x.size
        // A Hann window is applied before the spectrum so band powers leak less between
        // neighbouring bins.
        val w = DoubleArray(n) { x[it] * (0.5 - 0.5 * cos(2 * PI * it / (n - 1))) }
        val c = DoubleArray(n) { cos(2 * PI * it / n) }
        val s = DoubleArray(n) { sin(2 * PI * it / n) }
        val edges = doubleArrayOf(0.5, 1.0, 2.0, 4.0, 8.0)
        val p = DoubleArray(4)
        // The tiny start keeps the division nonzero, and since tot spans only 0.5–8 Hz bins, the
        // four results are fractions of that range.
        var tot = 1e-12
        val kLo = ceil(0.5 * n / fs).toInt()
        val kHi = minOf(n / 2, floor(8.0 * n / fs).toInt())
        for (k in kLo..kHi) {
            var re = 0.0; var im0 = 0.0
            for (t in 0 until n) {
                val idx = ((k.toLong() * t) % n).toInt()
                re += w[t] * c[idx]
                im0 -= w[t] * s[idx]
            }
            val pw = re * re + im0 * im0
            val f = k * fs / n
            tot += pw
            // Bands are half-open, [0.5, 1), [1, 2) and so on, so each bin lands in at most one
            // band.
            for (b in 0 until 4) if (f >= edges[b] && f < edges[b + 1]) { p[b] += pw; break }
        }
        return DoubleArray(4) { p[it] / tot }
    }

    private fun findPeaks(s: DoubleArray, minDist: Int): List<Int> {
        val thr = stdev(s) * 0.25
        // A local maximum needs a strict rise on its left but allows a flat right side, so a
        // plateau yields its first sample.
        val cand = (1 until s.size - 1).filter { s[it] > s[it - 1] && s[it] >= s[it + 1] }
        val picked = mutableListOf<Int>()
        // Greedy selection: the tallest candidates come first, and each is kept only if it is at
        // least minDist from every kept peak. The loop stops at the first candidate below thr,
        // because all later ones are lower.
        for (i in cand.sortedByDescending { s[it] }) {
            if (s[i] < thr) break
            if (picked.all { kotlin.math.abs(i - it) >= minDist }) picked.add(i)
        }
        return picked.sorted()
    }

    private fun gradient(a: DoubleArray): DoubleArray {
        val n = a.size
        // Uses one-sided differences at the two ends and central differences elsewhere; fewer than
        // two samples give zeros.
        if (n < 2) return DoubleArray(n)
        return DoubleArray(n) { i ->
            when (i) { 0 -> a[1] - a[0]; n - 1 -> a[n - 1] - a[n - 2]; else -> (a[i + 1] - a[i - 1]) / 2.0 }
        }
    }

    /**
     * NaNs are dropped first, and an all-NaN list gives NaN, which compute later replaces with the
     * mean.
     */
    private fun median(v: List<Double>): Double {
        val s = v.filter { !it.isNaN() }.sorted()
        if (s.isEmpty()) return Double.NaN
        return if (s.size % 2 == 1) s[s.size / 2] else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    }

    private fun beatFeatures(sig: DoubleArray, fs: Double): HashMap<String, Double>? {
        var best: Triple<Double, DoubleArray, List<Int>>? = null
        // Both signs are tried because the pulse may appear as peaks or as dips. Score is the
        // fraction of intervals within 0.4–1.6 s minus their coefficient of variation, e.g. 1.0 −
        // 0.05 = 0.95.
        for (pol in doubleArrayOf(1.0, -1.0)) {
            val s = DoubleArray(sig.size) { sig[it] * pol }
            val pk = findPeaks(s, (0.35 * fs).toInt())
            if (pk.size < 4) continue
            val iv = DoubleArray(pk.size - 1) { (pk[it + 1] - pk[it]) / fs }
            val okFrac = iv.count { it > 0.4 && it < 1.6 }.toDouble() / iv.size
            val score = okFrac - stdev(iv) / Math.max(iv.average(), 1e-6)
            if (best == null || score > best.first) best = Triple(score, s, pk)
        }
        val (_, s, pk) = best ?: return null
        val iv = DoubleArray(pk.size - 1) { (pk[it + 1] - pk[it]) / fs }
        val ok = iv.map { it > 0.4 && it < 1.6 }
        val good = iv.filterIndexed { i, _ -> ok[i] }
        // With MIN_BEATS = 14, at least 14 peaks and 13 plausible intervals are needed.
        if (pk.size < MIN_BEATS || good.size < MIN_BEATS - 1) {
            Log.i("GlucoseAi", "reject: peaks=${pk.size} good=${good.size}")
            return null
        }

        val amp = mutableListOf<Double>(); val rise = mutableListOf<Double>(); val fall = mutableListOf<Double>()
        val w50 = mutableListOf<Double>(); val area = mutableListOf<Double>(); val vpg = mutableListOf<Double>()
        val ba = mutableListOf<Double>(); val da = mutableListOf<Double>()

        // Each beat runs from the lowest point between peaks bi and bi+1 to the lowest point
        // between bi+1 and bi+2, so the final peak pair yields no beat.
        for (bi in 0 until pk.size - 1) {
            val i0 = pk[bi]; val i1 = pk[bi + 1]
            if ((i1 - i0) / fs < 0.4 || (i1 - i0) / fs > 1.6) continue
            var tr = i0; for (k in i0..i1) if (s[k] < s[tr]) tr = k
            if (bi + 2 >= pk.size) continue
            val nxt = pk[bi + 2]
            var endTr = i1; for (k in i1..nxt) if (s[k] < s[endTr]) endTr = k
            if (endTr <= i1 || i1 <= tr) continue
            val beat = s.copyOfRange(tr, endTr + 1)
            val bMin = beat.min(); val bMax = beat.max()
            val a = bMax - bMin
            if (a <= 0) continue
            val pkpos = beat.indices.maxByOrNull { beat[it] } ?: continue
            val nb = DoubleArray(beat.size) { (beat[it] - bMin) / a }
            val half = nb.indices.filter { nb[it] >= 0.5 }
            val v = gradient(nb); val ac = gradient(v)
            // head is the second derivative up to the systolic peak (at least 2 samples). ba
            // relates the minimum after its maximum to that maximum, and da relates the post-peak
            // maximum to it.
            val head = ac.copyOfRange(0, minOf(maxOf(pkpos, 2), ac.size))
            val a2 = head.max(); val a2i = head.indices.maxByOrNull { head[it] } ?: 0
            val tail = ac.copyOfRange(a2i, ac.size).minOrNull() ?: 0.0
            amp += a; rise += pkpos / fs; fall += (beat.size - 1 - pkpos) / fs
            w50 += if (half.isNotEmpty()) (half.last() - half.first()) / fs else Double.NaN
            // This is the share of the normalized beat's area that lies up to and including the
            // peak.
            area += nb.copyOfRange(0, pkpos + 1).sum() / Math.max(nb.sum(), 1e-9)
            vpg += v.max() * fs
            ba += if (a2 > 0) tail / a2 else Double.NaN
            da += if (a2 > 0) ac.copyOfRange(pkpos, ac.size).max() / a2 else Double.NaN
        }
        // At least six usable beats must survive the per-beat checks.
        if (amp.size < 6) { Log.i("GlucoseAi", "reject: beats=${amp.size}"); return null }

        // hr, sdnn and rmssd come from the plausible intervals only; e.g. a mean of 0.8 s gives hr
        // = 75. sqi is the fraction of intervals that were plausible.
        return hashMapOf(
            "amp" to median(amp), "rise" to median(rise), "fall" to median(fall), "w50" to median(w50),
            "area_ratio" to median(area), "vpg_peak" to median(vpg),
            "apg_ba" to median(ba), "apg_da" to median(da),
            "amp_cv" to stdev(amp.toDoubleArray()) / Math.max(amp.average(), 1e-9),
            "hr" to 60.0 / good.average(),
            "sdnn" to stdev(good.toDoubleArray()) * 1000.0,
            "rmssd" to (if (good.size > 2) sqrt(good.zipWithNext { a, b -> (b-a)*(b-a) }.average()) * 1000.0 else Double.NaN),
            "sqi" to ok.count { it }.toDouble() / ok.size,
        )
    }
}
