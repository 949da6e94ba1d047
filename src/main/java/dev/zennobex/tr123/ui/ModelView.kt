package dev.zennobex.tr123.ui

/** View angles for drawing a 3D model; [objectPitch] is the per-object tilt. */
internal class ModelView(val yaw: Float, val pitch: Float, val objectPitch: Float)
