package dev.zennobex.tr123

/** Graphics driver the engine starts with; [id] is what is stored and passed to startGame. */
enum class DriverMode(val id: Int) {
    SYSTEM(0),
}
