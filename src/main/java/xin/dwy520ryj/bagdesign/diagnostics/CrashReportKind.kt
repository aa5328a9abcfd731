/*
 * String constants naming the kinds of crash report; each value equals its constant's name.
 */
package xin.dwy520ryj.bagdesign.diagnostics

object CrashReportKind {
    const val crash = "crash"
    const val appExit = "appExit"
    const val hang = "hang"
    const val unityError = "unityError"
    const val cpuException = "cpuException"
    const val diskWriteException = "diskWriteException"
}
