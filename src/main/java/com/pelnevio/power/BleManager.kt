/*
 * Runs one BLE serial link: scanning, an LE connection, MTU negotiation, then a notify or indicate
 * characteristic for incoming bytes and a writable one for outgoing bytes. GATT and scan callbacks
 * arrive off the main thread and are re-posted to the main Handler, which also owns the write
 * queue and the writing and discovered flags. Callers run startScan, connect with a chosen
 * address, wait for onConnected, then send.
 */
package com.pelnevio.power

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.ArrayDeque
import java.util.UUID

/**
 * Permission lint is silenced for the whole class and nothing here checks permissions, so callers
 * must hold the Bluetooth scan and connect permissions.
 */
@SuppressLint("MissingPermission")
class BleManager(private val ctx: Context) {

    /**
     * Scan and GATT events reach the listener on the main thread, but startScan and stopScan call
     * it on the caller's thread.
     */
    interface Listener {
        fun onScanState(scanning: Boolean)
        fun onScanResult(name: String, address: String, rssi: Int)
        fun onConnected(name: String)
        fun onDisconnected()
        fun onBytes(data: ByteArray)
        fun onLog(msg: String)
        fun onError(msg: String)
    }

    var listener: Listener? = null
    private val main = Handler(Looper.getMainLooper())
    private val scanTimeout = Runnable { stopScan() }

    private var gatt: BluetoothGatt? = null
    private var tx: BluetoothGattCharacteristic? = null
    private var rx: BluetoothGattCharacteristic? = null
    private val writeQueue = ArrayDeque<ByteArray>()
    private var writing = false
    /**
     * Written by onMtuChanged on the callback thread and read by pump on the main thread; 23 is
     * the default ATT MTU until negotiation reports another value.
     */
    @Volatile private var mtu = 23
    private var discovered = false

    // 常见 BLE 串口（Nordic UART / FFE0 / FF00 / FFE5）
    private val CANDIDATES = listOf(
        UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e"),
        UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("0000ff00-0000-1000-8000-00805f9b34fb"),
        UUID.fromString("0000ffe5-0000-1000-8000-00805f9b34fb")
    )

    private fun getAdapter(): BluetoothAdapter? =
        (ctx.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)?.adapter

    fun isSupported(): Boolean = getAdapter() != null
    fun isEnabled(): Boolean = getAdapter()?.isEnabled == true

    fun startScan() {
        val a = getAdapter()
        if (a == null) { listener?.onError("本机不支持 BLE"); return }
        if (!a.isEnabled) { listener?.onError("请先打开蓝牙"); return }
        val scanner = a.bluetoothLeScanner
        if (scanner == null) { listener?.onError("无法获取扫描器"); return }
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        listener?.onScanState(true)
        scanner.startScan(null, settings, scanCallback)
        // The scan stops itself 12 s after the latest start if nothing calls stopScan first.
        main.removeCallbacks(scanTimeout)
        main.postDelayed(scanTimeout, 12_000)
    }

    fun stopScan() {
        // Errors on stopping are swallowed and scanning=false is reported even when no scan was
        // running, so connect can call this unconditionally.
        try { getAdapter()?.bluetoothLeScanner?.stopScan(scanCallback) } catch (_: Exception) {}
        listener?.onScanState(false)
    }

    private val scanCallback = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            // device.name can throw without the connect permission, so the scan record's name,
            // then a placeholder, is used. Results are not deduplicated, so one address can be
            // reported many times.
            val name = try { result.device.name } catch (_: SecurityException) { null } ?: result.scanRecord?.deviceName ?: "(无名)"
            main.post { listener?.onScanResult(name, result.device.address, result.rssi) }
        }
        override fun onScanFailed(errorCode: Int) {
            main.post { listener?.onError("扫描失败 code=$errorCode") }
        }
    }

    fun connect(address: String) {
        stopScan()
        val a = getAdapter() ?: return
        val dev = a.getRemoteDevice(address)
        // A GATT client still open is released before the new one takes its place.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        discovered = false
        // autoConnect=false makes a direct attempt and TRANSPORT_LE forces LE on dual-mode
        // devices; the outcome arrives later in onConnectionStateChange.
        gatt = dev.connectGatt(ctx, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
        main.post { listener?.onLog("连接 $address …") }
    }

    /**
     * Callable from any thread: queuing happens on the main thread and a write starts only if none
     * is in flight, so payloads leave in send order.
     */
    fun send(bytes: ByteArray) {
        main.post {
            writeQueue.addLast(bytes)
            if (!writing) pump()
        }
    }

    /**
     * Writes one chunk of the head payload. While gatt or tx is null the data stays queued until a
     * later send or write callback calls pump again.
     */
    private fun pump() {
        val g = gatt ?: return
        val c = tx ?: return
        if (writeQueue.isEmpty()) return
        val data = writeQueue.removeFirst()
        writing = true
        // Chunk size is MTU minus the 3-byte ATT header, or 20 when mtu is outside 23..512: mtu
        // 247 gives 244, so a 600-byte payload goes out as 244, 244 and 112 bytes.
        val chunk = (if (mtu in 23..512) mtu - 3 else 20).coerceIn(20, 512)
        val first = if (data.size <= chunk) data else data.copyOfRange(0, chunk)
        // The remainder goes back at the head so a long payload is never interleaved with the next
        // one.
        if (data.size > chunk) writeQueue.addFirst(data.copyOfRange(chunk, data.size))
        val noResp = c.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0
        c.writeType = if (noResp) BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                      else BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) g.writeCharacteristic(c, first, c.writeType)
        else { @Suppress("DEPRECATION") run { c.value = first; g.writeCharacteristic(c) } }
        // Writes without response are paced by an 8 ms timer; with-response writes keep writing
        // true until onCharacteristicWrite.
        if (noResp) { writing = false; main.postDelayed({ pump() }, 8) }
    }

    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(g: BluetoothGatt, status: Int, newState: Int) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                main.post { listener?.onLog("已连接，协商 MTU…") }
                // The discovered flag, touched on the main thread only, makes discovery run once,
                // whether onMtuChanged or the 700 ms fallback fires first.
                g.requestMtu(247)
                main.postDelayed({ if (!discovered) { discovered = true; g.discoverServices() } }, 700)
            } else {
                // Any state other than connected is treated as a disconnect, and the GATT handle
                // is closed. A write left unacknowledged is given up with the pending sends.
                main.post { writeQueue.clear(); writing = false; listener?.onDisconnected() }
                try { g.close() } catch (_: Exception) {}
                gatt = null
            }
        }
        override fun onMtuChanged(g: BluetoothGatt, mtu: Int, status: Int) {
            this@BleManager.mtu = mtu
            main.post { if (!discovered) { discovered = true; g.discoverServices() } }
        }
        override fun onServicesDiscovered(g: BluetoothGatt, status: Int) {
            if (status != BluetoothGatt.GATT_SUCCESS) { main.post { listener?.onError("服务发现失败 $status") }; return }
            var found = false
            // Known serial services are tried in CANDIDATES order; only if none yields a usable
            // pair is every discovered service searched.
            for (su in CANDIDATES) {
                val s = g.getService(su) ?: continue
                if (pick(s.characteristics)) { found = true; break }
            }
            if (!found) for (s in g.services) if (pick(s.characteristics)) { found = true; break }
            if (!found) { main.post { listener?.onError("未找到可读写特征，请确认模块 UUID") }; return }
            val n = rx ?: return
            // This only enables local delivery. The CCCD write below asks the peripheral to send
            // notifications, or indications where rx has only those.
            g.setCharacteristicNotification(n, true)
            val cccd = n.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"))
            val on = if (n.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0) BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                     else BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
            // Without a CCCD no descriptor is written, and onConnected below is posted either way,
            // without waiting for the descriptor write to complete.
            if (cccd != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    g.writeDescriptor(cccd, on)
                else {
                    @Suppress("DEPRECATION") run { cccd.value = on; g.writeDescriptor(cccd) }
                }
            }
            val name = try { g.device.name } catch (_: SecurityException) { null } ?: g.device.address
            main.post { listener?.onLog("服务就绪，MTU=$mtu"); listener?.onConnected(name) }
        }
        // Succeeds only when one service holds both a notify/indicate and a writable
        // characteristic, which may be the same one; rx and tx are set only then.
        private fun pick(chs: List<BluetoothGattCharacteristic>): Boolean {
            val n = chs.firstOrNull { it.properties and (BluetoothGattCharacteristic.PROPERTY_NOTIFY or BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0 } ?: return false
            val w = chs.firstOrNull { it.properties and (BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0 } ?: return false
            rx = n; tx = w; return true
        }
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic, value: ByteArray) {
            main.post { listener?.onBytes(value) }
        }
        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(g: BluetoothGatt, c: BluetoothGattCharacteristic) {
            // Captured on the callback thread so a later notification assigning a new value cannot
            // change what is delivered; this overload serves platforms before API 33.
            val v = c.value ?: return
            main.post { listener?.onBytes(v) }
        }
        override fun onCharacteristicWrite(g: BluetoothGatt, c: BluetoothGattCharacteristic, status: Int) {
            // Status is ignored: a failed write still frees the queue for the next chunk.
            main.post { writing = false; pump() }
        }
    }

    fun disconnect() {
        // Resets state synchronously, including tx and rx, which the callback path leaves set;
        // since close unregisters the callback, onDisconnected may not follow from here.
        try { gatt?.disconnect(); gatt?.close() } catch (_: Exception) {}
        gatt = null; tx = null; rx = null; writeQueue.clear(); writing = false; discovered = false
    }
}
