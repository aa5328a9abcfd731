/*
 * Computes launch animation values from elapsed seconds and the moment readiness arrived. Staged
 * intro values ease in over fixed time windows. Once drawing is done and the app is ready, a
 * curtain value eases out.
 */
package xin.dwy520ryj.bagdesign.shell

object LaunchIntro {
    const val drawEnd: Double = 1.35
    const val exitDuration: Double = 0.23
    const val slowHintAfter: Double = 1.8

    fun showsSlowHint(elapsed: Double, readyAt: Double?): Boolean {
        return readyAt == null && elapsed >= slowHintAfter
    }

    fun frame(elapsed: Double, readyAt: Double?, reduceMotion: Boolean = false): LaunchIntroFrame {
        val safeElapsed = maxOf(0.0, elapsed)
        val curtain = if (readyAt != null) {
            val exitProgress =
                ((safeElapsed - maxOf(drawEnd, readyAt)) / exitDuration).coerceIn(0.0, 1.0)
            ease(exitProgress)
        } else {
            0.0
        }
        return LaunchIntroFrame(
            stitch = if (reduceMotion) 1.0 else segment(safeElapsed, 0.0, 0.55),
            reveal = if (reduceMotion) 1.0 else segment(safeElapsed, 0.45, 0.95),
            glint = if (reduceMotion) 1.0 else segment(safeElapsed, 0.95, 1.35),
            brand = if (reduceMotion) 1.0 else segment(safeElapsed, 0.85, 1.15),
            slogan = if (reduceMotion) 1.0 else segment(safeElapsed, 0.95, 1.25),
            lift = 16 * curtain,
            logoOpacity = 1 - 0.6 * curtain,
            curtain = curtain,
        )
    }

    fun isFinished(elapsed: Double, readyAt: Double?): Boolean {
        if (readyAt == null) return false
        // This turns true exactly when the curtain progress in frame reaches 1.
        return elapsed >= maxOf(drawEnd, readyAt) + exitDuration
    }

    private fun segment(elapsed: Double, start: Double, end: Double): Double {
        return ease(((elapsed - start) / (end - start)).coerceIn(0.0, 1.0))
    }

    private fun ease(progress: Double): Double {
        // A smoothstep curve: 0 maps to 0 and 1 maps to 1 with flat slopes at both ends, and 0.5
        // stays 0.5.
        return progress * progress * (3 - 2 * progress)
    }
}
