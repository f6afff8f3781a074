package com.pelnevio.power

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** MainActivity with the simulated supply, driven as a user drives it. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adapter: BluetoothAdapter
    private lateinit var sim: SimSupply
    private lateinit var activity: MainActivity

    @Before
    fun start() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        adapter = app.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adapter).setEnabled(true)
        sim = SimSupply(adapter)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun screen() = texts(activity.window.decorView).joinToString("\n")
    private fun tree(v: View): List<View> = listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { tree(v.getChildAt(it)) } else emptyList()
    private inline fun <reified T : View> views() = tree(activity.window.decorView).filterIsInstance<T>()
    private fun click(text: String) { views<TextView>().first { it.text.startsWith(text) }.performClick(); idle() }
    private fun connect() { sim.advertise(); click("扫描"); idle(); click(sim.name); idle() }
    /** The tuning row whose label starts with name: its field and its buttons. */
    private fun tuneRow(name: String) = views<LinearLayout>().first { (it.getChildAt(0) as? TextView)?.text?.startsWith(name) == true }
    private fun chooseFile(bytes: ByteArray) {
        val f = File.createTempFile("firmware", ".bin").apply { writeBytes(bytes) }
        click("选择文件")
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
    }

    @Test
    fun scanListsTheSupplyAndATapConnectsAndShowsItsInfo() {
        sim.advertise()
        click("扫描")
        idle()
        assertTrue(screen().contains("扫描中…\nPSU-SIM  C0:FF:EE:00:00:01  -52 dBm"))
        click("PSU-SIM")
        idle()
        val s = screen()
        assertTrue(s, s.contains("已连接 PSU-SIM"))
        assertTrue(s, s.contains("设备 PSU-SIM  型号 2\n协议 v2  固件 v1.0  固件大小 49152 B\n控制 50000 Hz  捕获上限 512  ADC 12 位  参数 30"))
    }

    @Test
    fun aModuleThatOnlyIndicatesIsSubscribedAndAnswers() {
        sim = SimSupply(adapter, indicate = true)
        connect()
        assertTrue(screen().contains("设备 PSU-SIM  型号 2"))
    }

    @Test
    fun afterTheLinkDropsMidWriteAReconnectSendsAgain() {
        connect()
        sim.dropLinkOnNextWrite = true
        click("输出开")
        assertTrue(screen().contains("已断开"))
        click(sim.name)
        idle()
        click("输出开")
        assertTrue(screen().contains("ACK 命令 0x38 状态 0"))
    }

    @Test
    fun scanWithBluetoothOffLogsAndAScanStopsItselfAfter12s() {
        shadowOf(adapter).setEnabled(false)
        click("扫描")
        assertTrue(screen().contains("错误: 请先打开蓝牙"))
        shadowOf(adapter).setEnabled(true)
        click("扫描")
        assertTrue(screen().contains("扫描中…"))
        idle(12_000)
        assertTrue(screen().contains("扫描已停止"))
    }

    @Test
    fun telemetryIsShownAndTheSwitchStopsAndRestartsIt() {
        connect()
        idle(100)
        assertTrue(screen().contains("输出 0.000 V  0.000 A  0.00 W\n输入 26.000 V  温度 25.0 °C\n设定 12.000 V  2.500 A  占空比 0.00 %\n模式 停止  输出关"))
        views<Switch>().single().performClick()
        idle()
        sim.output = true
        idle(1000)
        assertTrue(screen().contains("输出关"))
        views<Switch>().single().performClick()
        idle(100)
        assertTrue(screen().contains("模式 恒压 CV  输出开"))
    }

    @Test
    fun slidersTakeTheProfileRangesAndADragWritesTheSetpoint() {
        connect()
        idle(100)
        val bars = views<SeekBar>()
        assertEquals(listOf(240, 50, 600), bars.map { it.max })
        assertEquals(listOf(120, 25), bars.take(2).map { it.progress })
        click("输出开")
        bars[1].progress = 8
        shadowOf(bars[1]).onSeekBarChangeListener.onStopTrackingTouch(bars[1])
        idle(100)
        assertEquals(0.8f, sim.values[0x0002])
        assertTrue(screen().contains("输出 8.000 V  0.800 A  6.40 W"))
        assertTrue(screen().contains("模式 恒流 CC  输出开 CC"))
    }

    @Test
    fun outputOnAndOffAreAcknowledgedAndTelemetryFollows() {
        connect()
        click("输出开")
        idle(100)
        assertTrue(screen().contains("ACK 命令 0x38 状态 0"))
        assertTrue(screen().contains("输出 12.000 V  1.200 A  14.40 W"))
        click("输出关")
        idle(100)
        assertTrue(screen().contains("模式 停止  输出关"))
    }

    @Test
    fun tuningWritesReadsBackReadsAllAndRestoresDefaults() {
        connect()
        click("调参")
        val kp = tuneRow("Kp 电压环").getChildAt(1) as EditText
        kp.setText("1.25")
        (tuneRow("Kp 电压环").getChildAt(2) as Button).performClick()
        idle()
        kp.setText("")
        (tuneRow("Kp 电压环").getChildAt(3) as Button).performClick()
        idle()
        assertEquals("1.2500", kp.text.toString())
        click("全部读取")
        assertTrue(ApsProto.PARAMS.all { (tuneRow(it.name).getChildAt(1) as TextView).text.isNotEmpty() })
        assertEquals("0.00", (tuneRow("输出电压").getChildAt(1) as TextView).text.toString())
        click("恢复出厂")
        assertTrue(screen().contains("ACK 命令 0x13 状态 0"))
        click("全部读取")
        assertEquals("5.0000", kp.text.toString())
    }

    @Test
    fun anEmptyOrNonNumericTuneFieldSendsNothing() {
        connect()
        click("调参")
        val row = tuneRow("Kp 电压环")
        (row.getChildAt(2) as Button).performClick()
        (row.getChildAt(1) as EditText).setText("abc")
        (row.getChildAt(2) as Button).performClick()
        idle()
        assertTrue(sim.frames.none { it.cmd == ApsProto.CMD_TUNE_WRITE })
    }

    @Test
    fun aTwoChannelCaptureHoldsBothTracesAndStopShowsTheState() {
        connect()
        click("输出开")
        click("捕获")
        click("开始")
        val traces = views<ScopeView>().single().traces
        assertEquals(setOf(0, 1), traces.keys)
        assertEquals(List(256) { 12f }, traces[0])
        assertEquals(List(256) { 1.2f }, traces[1])
        assertTrue(screen().contains("状态 2  已捕获 256  帧数 64  速率 50 kHz  通道 0x3"))
        click("停止")
        assertTrue(screen().contains("状态 0  已捕获 0"))
    }

    @Test
    fun aRawFirmwareFileDownloadsWholeWithBothBarsAt100() {
        val fw = ByteArray(1000) { (it * 7).toByte() }
        connect()
        click("固件")
        chooseFile(fw)
        assertTrue(screen().contains("文件 1000 B（原始固件）"))
        click("开始")
        idle()
        assertTrue(screen().contains("下载完成 DONE"))
        assertArrayEquals(fw, sim.firmware)
        assertEquals(listOf(100, 100), views<ProgressBar>().filter { it !is SeekBar }.map { it.progress })
    }

    @Test
    fun aDamagedContainerEndsInAbort() {
        val w = ApsProto.buildWContainer(ByteArray(100) { it.toByte() })
        w[50] = (w[50].toInt() xor 1).toByte()
        connect()
        click("固件")
        chooseFile(w)
        assertTrue(screen().contains("文件 136 B（W 容器）"))
        click("开始")
        idle()
        assertTrue(screen().contains("下载中止 ABORT"))
        assertNull(sim.firmware)
    }

    @Test
    fun bleManagerChunksByMtuAndSendsARemainderBeforeLaterPayloads() {
        connect()
        sim.writes.clear(); sim.frames.clear()
        val big = (0 until 24).map { ApsProto.buildFrame(ApsProto.CMD_TUNE_SAVE, it) }.reduce(ByteArray::plus)
        activity.send(big)
        activity.send(ApsProto.buildFrame(ApsProto.CMD_TUNE_SAVE, 24))
        idle()
        assertEquals(listOf(244, 244, 112, 25), sim.writes.map { it.size })
        assertEquals((0..24).toList(), sim.frames.map { it.seq })
    }
}
