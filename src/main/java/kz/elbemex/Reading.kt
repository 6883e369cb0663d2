package kz.elbemex

/** A stored glucose reading (mmol/L) with its source and heart rate. */
data class Reading(val at: Long, val mmol: Double, val source: String, val hr: Double)
