/*
 * Parses the field as a float and sends the frame built by ApsProto.tuneWrite for the parameter's
 * id; empty or unparsable input sends nothing.
 */
package com.pelnevio.power

import android.widget.EditText

/** 调参页：将输入值写入参数并发送。 */
internal class TuneWriteAction(
    private val e: EditText,
    private val activity: MainActivity,
    private val p: ApsProto.Param
) : () -> Unit {
    override fun invoke() {
        val v = e.text.toString().toFloatOrNull() ?: return
        activity.send(ApsProto.tuneWrite(p.id, v))
    }
}
