package dev.zennobex.tr123

/** Gamepad face-button layout; [id] is stored and handed to the engine as the controller type. */
enum class InputLayout(val id: Int, val label: String) {
    STANDARD(0, "Standard"),
    /** A and B (and X and Y) trade places. */
    NINTENDO(1, "Nintendo"),
}
