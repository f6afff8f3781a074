/*
 * Shows the slider value in tenths while the user drags, so progress 125 shows 12.5, and passes
 * the raw progress to onSet only on release.
 */
package com.pelnevio.power

import android.widget.SeekBar
import android.widget.TextView

/** 设定值滑条：拖动时只更新显示，松手后回调 onSet。 */
internal class SetpointSeekListener(
    private val valTv: TextView,
    private val onSet: (Int) -> Unit,
    private val sb: SeekBar
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(s: SeekBar, p: Int, fromUser: Boolean) {
        if (fromUser) valTv.text = "%.1f".format(p / 10f)
    }
    override fun onStartTrackingTouch(s: SeekBar) {}
    override fun onStopTrackingTouch(s: SeekBar) { onSet(sb.progress) }
}
