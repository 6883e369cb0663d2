package kz.elbemex

/** Participant profile: name, age and diagnosis. */
data class Profile(val name: String, val age: String, val diagnosis: String)
