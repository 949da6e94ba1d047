package dev.zennobex.tr123

/** Frame-rate cap handed to the engine; [UNLIMITED] (fps 0) also adds -novsync. */
enum class FrameRate(val fps: Int, val label: String) {
    FPS_30(30, "30"),
    FPS_60(60, "60"),
    UNLIMITED(0, "Unlimited"),
}
