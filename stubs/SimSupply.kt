package com.pelnevio.power

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanResult
import android.os.Handler
import android.os.Looper
import com.pelnevio.power.ApsProto.DATA_LEN
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import kotlin.math.roundToInt
import kotlin.math.sqrt
import org.robolectric.Shadows.shadowOf

/**
 * A stand-in for the bench power supply, not its firmware: a plain simulated supply at the other
 * end of Robolectric's Bluetooth shadows, for the tests and the start command. It advertises under
 * a name, takes the GATT connection with one serial service, reads the app's frames with
 * ApsProto.FrameParser and answers from its own state with ApsProto's frame layouts: a fixed
 * resistive load on its output, a value for every parameter, a scope that captures its output and
 * a bootloader that checks a W container.
 */
class SimSupply(private val adapter: BluetoothAdapter, val address: String = "C0:FF:EE:00:00:01",
                val name: String = "PSU-SIM", private val indicate: Boolean = false) {
    val frames = ArrayList<ApsProto.Frame>()      // every frame the app sent, in order
    val writes = ArrayList<ByteArray>()           // every GATT write, as it came
    val values = HashMap<Int, Float>()
    var output = false
    var firmware: ByteArray? = null               // the last firmware a download delivered whole
    var dropLinkOnNextWrite = false               // the next write is never acknowledged: the link drops
    private var subscribed = false                // the app enabled, in the CCCD, what rx sends
    private var fwVer = 0x0100
    private var fwSize = 49152L
    private var telemMs = 0
    private var ota: java.io.ByteArrayOutputStream? = null
    private var otaLen = 0
    private val main = Handler(Looper.getMainLooper())
    private val parser = ApsProto.FrameParser()
    private val service = BluetoothGattService(UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"), BluetoothGattService.SERVICE_TYPE_PRIMARY)
    private val rx = BluetoothGattCharacteristic(UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e"),
        if (indicate) BluetoothGattCharacteristic.PROPERTY_INDICATE else BluetoothGattCharacteristic.PROPERTY_NOTIFY,
        BluetoothGattCharacteristic.PERMISSION_READ)
    private var gatt: BluetoothGatt? = null
    private var app: BluetoothGattCallback? = null
    private val telemTask = object : Runnable {
        override fun run() { reply(ApsProto.CMD_TELEM, telem()); if (telemMs > 0) main.postDelayed(this, telemMs.toLong()) }
    }

    init {
        rx.addDescriptor(BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE))
        service.addCharacteristic(rx)
        service.addCharacteristic(BluetoothGattCharacteristic(UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e"),
            BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE))
        factory()
    }

    /** Comes into range: the app's next scan finds it, and a connectGatt to its address reaches it. */
    fun advertise(rssi: Int = -52) {
        val dev = adapter.getRemoteDevice(address)
        shadowOf(dev).setName(name)
        shadowOf(dev).setGattConnectionInterceptor(::attach)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(ScanResult(dev, null, rssi, 0L))
    }

    private fun attach(g: BluetoothGatt) {
        val sg = shadowOf(g)
        val a = sg.gattCallback
        sg.addDiscoverableService(service)
        // In front of the app's callback: each write is read here, then handed on.
        sg.setGattCallback(object : BluetoothGattCallback() {
            override fun onConnectionStateChange(g: BluetoothGatt, s: Int, n: Int) = a.onConnectionStateChange(g, s, n)
            override fun onMtuChanged(g: BluetoothGatt, mtu: Int, s: Int) = a.onMtuChanged(g, mtu, s)
            override fun onServicesDiscovered(g: BluetoothGatt, s: Int) = a.onServicesDiscovered(g, s)
            @Suppress("DEPRECATION")
            override fun onDescriptorWrite(g: BluetoothGatt, d: BluetoothGattDescriptor, s: Int) {
                subscribed = d.value contentEquals if (indicate) BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                                                  else BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                a.onDescriptorWrite(g, d, s)
            }
            @Suppress("DEPRECATION")
            override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, s: Int) {
                if (dropLinkOnNextWrite) { dropLinkOnNextWrite = false; sg.notifyDisconnection(address); return }
                writes += c.value
                parser.feed(c.value).forEach(::handle)
                a.onCharacteristicWrite(g, c, s)
            }
        })
        gatt = g; app = a; subscribed = false; parser.reset()
        main.post { sg.notifyConnection(address) }
    }

    private fun reply(cmd: Int, data: ByteArray = ByteArray(0), seq: Int = 0) {
        val g = gatt ?: return
        if (shadowOf(g).isClosed) { telemMs = 0; return }
        if (!subscribed) return
        app?.onCharacteristicChanged(g, rx, ApsProto.buildFrame(cmd, seq, data, ApsProto.SRC_BLE))
    }

    private fun le() = ByteBuffer.allocate(DATA_LEN).order(ByteOrder.LITTLE_ENDIAN)
    private fun ack(cmd: Int, status: Int = 0) = reply(ApsProto.CMD_ACK, byteArrayOf(cmd.toByte(), status.toByte()))
    private fun report(id: Int) = reply(ApsProto.CMD_REPORT, le().putShort(id.toShort()).putFloat(value(id)).array())

    /** Defaults halfway between each parameter's min and max; the telemetry period is its own. */
    private fun factory() { ApsProto.PARAMS.filter { !it.readOnly }.forEach { values[it.id] = (it.min + it.max) / 2 } }

    private class Out(val v: Float, val i: Float, val p: Float, val mode: Int, val flags: Int) {
        val duty get() = v / VIN * 100
        val temp get() = 25f + p / 2
    }

    /** The output into the load: CV, CC when the load would draw more than the set current, CP past the set power. */
    private fun out(): Out {
        if (!output) return Out(0f, 0f, 0f, 0, 0)
        var v = values.getValue(0x0001); var i = v / LOAD_OHMS; var mode = 1; var flags = 1
        if (i > values.getValue(0x0002)) { i = values.getValue(0x0002); v = i * LOAD_OHMS; mode = 2; flags = 1 or 2 }
        val pSet = values.getValue(0x0005)
        if (v * i > pSet) { v = sqrt(pSet * LOAD_OHMS); i = v / LOAD_OHMS; mode = 3; flags = 1 or 4 }
        return Out(v, i, v * i, mode, flags)
    }

    private fun value(id: Int): Float {
        val o = out()
        return when (id) {
            0x0100 -> o.v; 0x0101 -> o.i; 0x0105 -> o.p; 0x0102 -> VIN; 0x0103 -> o.temp
            0x0106 -> o.duty; 0x0107 -> o.mode.toFloat(); 0x0104 -> o.flags.toFloat(); 0x0108 -> 0f
            else -> values[id] ?: 0f
        }
    }

    private fun word(v: Float) = v.roundToInt().toShort()  // a fixed-point value as a 16-bit field
    private fun telem(): ByteArray {
        val o = out()
        return le().putShort(word(o.v * 1000)).putShort(word(o.i * 1000)).putShort(word(o.p * 100)).putShort(word(VIN * 1000))
            .putShort(word(o.temp * 10)).putShort(word(values.getValue(0x0001) * 1000)).putShort(word(values.getValue(0x0002) * 1000))
            .putShort(word(o.duty * 100)).put(o.mode.toByte()).put(o.flags.toByte()).array()
    }

    private fun handle(f: ApsProto.Frame) = with(ApsProto) {
        frames += f
        val d = f.data
        when (f.cmd) {
            CMD_DEV_INFO_REQ -> reply(CMD_DEV_INFO_RSP, name.toByteArray(Charsets.US_ASCII).copyOf(16) + VARIANT.toByte())
            CMD_INFO_REQ -> reply(CMD_INFO, le().putShort(2).putShort(fwVer.toShort()).putInt(fwSize.toInt()).putInt(CTRL_HZ)
                .putShort(SCOPE_MAX.toShort()).put(12).put(0).put(PARAMS.size.toByte()).array())
            CMD_TELEM_CTRL -> {
                main.removeCallbacks(telemTask)
                telemMs = if (d[0].toInt() == 0) 0 else u16(d, 1)
                if (telemMs > 0) main.postDelayed(telemTask, telemMs.toLong())
                ack(f.cmd)
            }
            CMD_OUTPUT_CTRL -> { output = d[0].toInt() != 0; ack(f.cmd) }
            CMD_TUNE_WRITE -> {
                val (id, v) = reportValue(d)!!
                if (PARAM_BY_ID[id]?.readOnly != false) ack(f.cmd, 1) else { values[id] = v; report(id); ack(f.cmd) }
            }
            CMD_TUNE_READ -> if (PARAM_BY_ID.containsKey(u16(d, 0))) report(u16(d, 0)) else ack(f.cmd, 1)
            CMD_TUNE_READ_ALL -> PARAMS.forEach { report(it.id) }
            CMD_TUNE_SAVE -> ack(f.cmd)
            CMD_TUNE_FACTORY -> { factory(); ack(f.cmd) }
            CMD_SCOPE_CTRL -> scope(d[0].toInt(), d[1].toInt() and 0x0F, maxOf(u16(d, 2), 1), minOf(u16(d, 4), SCOPE_MAX))
            CMD_TRIGGER -> { otaLen = u32(d, 0).toInt(); ota = java.io.ByteArrayOutputStream(); reply(CMD_READY) }
            CMD_DATA -> ota?.let { it.write(d, 0, minOf(DATA_LEN, otaLen - it.size())); reply(CMD_ACK_OTA, seq = f.seq) }
            CMD_COMPLETE -> ota?.let { ota = null; reply(if (boot(it.toByteArray())) CMD_DONE else CMD_ABORT) }
            CMD_ABORT -> ota = null
        }
    }

    /** Captures its own output on the asked channels: SCOPE_STATE, then the samples interleaved as decodeScopeData reads them. */
    private fun scope(mode: Int, mask: Int, div: Int, samples: Int) {
        val chans = (0..3).filter { mask and (1 shl it) != 0 }
        if (mode == 0 || chans.isEmpty()) { reply(ApsProto.CMD_SCOPE_STATE, le().put(0).array()); return }
        val fmt = when (chans.size) { 1 -> 0; 2 -> 1; else -> 2 }
        val per = 8 / chans.size
        val nFrames = (samples + per - 1) / per
        val o = out()
        val raw = chans.map { ch -> (floatArrayOf(o.v, o.i, o.p, o.duty)[ch] * ApsProto.CH_SCALE[ch]).roundToInt().toShort() }
        reply(ApsProto.CMD_SCOPE_STATE, le().put(2).putShort(samples.toShort()).putShort(nFrames.toShort())
            .putShort((CTRL_HZ / 1000 / div).toShort()).put(mask.toByte()).array())
        for (k in 0 until nFrames) {
            val b = le().put(k.toByte()).put(((if (k == nFrames - 1) 0x80 else 0) or (fmt shl 4) or mask).toByte())
            repeat(per) { raw.forEach { b.putShort(it) } }
            reply(ApsProto.CMD_SCOPE_DATA, b.array())
        }
    }

    /** The bootloader's check of a W container: magic, header CRC32, size, then the decrypted body's CRC32. */
    private fun boot(c: ByteArray): Boolean {
        val body = ApsProto.parseWContainer(c) ?: return false
        if (ApsProto.crc32(c.copyOf(32)) != ApsProto.u32(c, 32) || ApsProto.u32(c, 14) != body.size.toLong()) return false
        val fw = ApsProto.xteaCtrCrypt(body, c.copyOfRange(24, 32))
        if (ApsProto.crc32(fw) != ApsProto.u32(c, 18)) return false
        firmware = fw; fwSize = fw.size.toLong(); fwVer = ApsProto.u16(c, 10)
        return true
    }

    companion object {
        const val LOAD_OHMS = 10f
        const val VIN = 26f
        const val VARIANT = 2
        const val CTRL_HZ = 50_000
        const val SCOPE_MAX = 512
    }
}
