package com.pelnevio.power

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.view.View
import java.util.TreeMap

/** 捕获波形：每个通道一条曲线，按 CH_FULL 满量程缩放，CH_COLORS 着色。 */
class ScopeView(ctx: Context) : View(ctx) {
    val traces = TreeMap<Int, MutableList<Float>>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { strokeWidth = 3f; textSize = 28f }

    override fun onDraw(c: Canvas) {
        c.drawColor(Color.BLACK)
        var y = 32f
        for ((ch, v) in traces) {
            paint.color = ApsProto.CH_COLORS[ch]
            val path = Path()
            v.forEachIndexed { i, x ->
                val px = i * width / maxOf(v.size - 1, 1).toFloat()
                val py = height * (1 - x / ApsProto.CH_FULL[ch])
                if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
            }
            paint.style = Paint.Style.STROKE
            c.drawPath(path, paint)
            paint.style = Paint.Style.FILL
            c.drawText("${ApsProto.CH_NAMES[ch]} (${ApsProto.CH_UNITS[ch]})", 8f, y, paint)
            y += 32f
        }
    }
}
