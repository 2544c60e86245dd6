package com.dorrotec.khdays358

// Bridge that tells the native engine whether the game surface may be drawn to. MainActivity's
// surface calls it once SDL has the surface and again before SDL tears it down.
object GameSurface {
    @JvmStatic
    external fun ready(usable: Boolean)
}
