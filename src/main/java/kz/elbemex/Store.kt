/*
 * Formats nullable numbers as text and fixes the order of the seventeen feature names.
 */
package kz.elbemex

import java.util.Locale

/**
 * Null becomes an empty string; otherwise six significant digits with a dot decimal point whatever
 * the device locale, so 1.5 gives 1.50000.
 */
internal fun num(v: Double?): String = if (v == null) "" else "%.6g".format(Locale.US, v)

/** Порядок и названия признаков. */
internal val FEATURES = listOf(
    "amp", "amp_cv", "apg_ba", "apg_da",
    "area_ratio", "fall", "hr",
    "p_05_1", "p_1_2", "p_2_4", "p_4_8",
    "rise", "rmssd", "sdnn", "sqi",
    "vpg_peak", "w50"
)
