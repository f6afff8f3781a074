/*
 * Forwards download progress to both progress bars on the main thread, skipping updateBar while it
 * is still uninitialized.
 */
package com.pelnevio.power

/** 下载进度回调：更新进度条。 */
internal class DownloadProgressListener(private val activity: MainActivity) : (Int) -> Unit {
    override fun invoke(p: Int) {
        activity.main.post {
            activity.progressBar?.progress = p
            // updateBar 为 lateinit，未初始化时跳过
            try { activity.updateBar.progress = p } catch (_: UninitializedPropertyAccessException) {}
        }
    }
}
