package app.position.settings

fun String?.toDoubleOrDefault(): Double = this?.toDoubleOrNull() ?: 0.0
