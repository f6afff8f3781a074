/*
 * Builds, checks and decodes the fixed 25-byte command frames exchanged with a power-supply
 * controller, and packs firmware into an encrypted update container. Outgoing commands go through
 * the small builders, which fill an 18-byte payload and hand it to buildFrame to add sync bytes,
 * source, sequence and CRC8. Incoming bytes go through FrameParser.feed, which finds frames in
 * arbitrary chunks via parseFrame. The payloads are then given to the decode functions, chosen by
 * command code. The container path computes CRC32s over the firmware and header, then XTEA-CTR
 * encrypts the firmware with a nonce stored in the header.
 */
package com.pelnevio.power

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.SecureRandom

/**
 * 帧: 55 AA SRC CMD SEQ_L SEQ_H [DATA x18] CRC
 * CRC8 poly=0x07, init=0。整帧恒 25B。
 */
object ApsProto {
    /**
     * Both sync bytes must match before parseFrame or FrameParser will consider a CRC check at an
     * offset.
     */
    const val SYNC0 = 0x55
    const val SYNC1 = 0xAA
    /**
     * FRAME_LEN = 2 sync + src + cmd + 2 seq + DATA_LEN + 1 CRC = 25.
     */
    const val FRAME_LEN = 25
    const val DATA_LEN = 18

    const val SRC_BLE = 1
    const val SRC_2G4 = 2
    const val SRC_WIRE = 3

    // commands
    const val CMD_TRIGGER = 0x01
    const val CMD_READY = 0x02
    const val CMD_DATA = 0x03
    const val CMD_ACK_OTA = 0x04
    const val CMD_COMPLETE = 0x05
    const val CMD_DONE = 0x06
    const val CMD_ABORT = 0x07
    const val CMD_REPORT = 0x20
    const val CMD_TUNE_WRITE = 0x10
    const val CMD_TUNE_READ = 0x11
    const val CMD_TUNE_SAVE = 0x12
    const val CMD_TUNE_FACTORY = 0x13
    const val CMD_TUNE_READ_ALL = 0x14
    const val CMD_INFO_REQ = 0x30
    const val CMD_INFO = 0x31
    const val CMD_TELEM_CTRL = 0x32
    const val CMD_TELEM = 0x33
    const val CMD_SCOPE_CTRL = 0x34
    const val CMD_SCOPE_DATA = 0x35
    const val CMD_SCOPE_STATE = 0x36
    const val CMD_ACK = 0x37
    const val CMD_OUTPUT_CTRL = 0x38
    const val CMD_DEV_INFO_REQ = 0x39
    const val CMD_DEV_INFO_RSP = 0x3A

    // 捕获通道: 名称 / 单位 / 原始值换算系数 / 满量程 / 颜色
    val CH_NAMES = arrayOf("电压", "电流", "功率", "占空比")
    /**
     * CH_NAMES, CH_UNITS, CH_SCALE, CH_FULL and CH_COLORS are parallel arrays indexed by the scope
     * channel number 0..3 that decodeScopeData reports.
     */
    val CH_UNITS = arrayOf("V", "A", "W", "%")
    /**
     * A raw signed sample is divided by this to get engineering units, e.g. voltage raw 12000 /
     * 1000 = 12.0 V.
     */
    val CH_SCALE = floatArrayOf(1000f, 1000f, 100f, 100f)
    val CH_FULL = floatArrayOf(30f, 6f, 65f, 100f)
    val CH_COLORS = intArrayOf(0xFF39D98A.toInt(), 0xFF4EA1FF.toInt(), 0xFFFFB454.toInt(), 0xFFFF5D6C.toInt())

    /**
     * Indexed by Telem.mode; out-of-range modes show "?" through Telem.modeName.
     */
    val MODE_NAMES = arrayOf("停止", "恒压 CV", "恒流 CC", "恒功率 CP", "故障锁存")

    // CRC8 poly=0x07
    fun crc8(b: ByteArray, from: Int = 0, to: Int = b.size, init: Int = 0): Int {
        // Bit-by-bit MSB-first CRC over b[from, to); init lets a caller continue a running CRC.
        var c = init and 0xFF
        for (i in from until to) {
            c = c xor (b[i].toInt() and 0xFF)
            // Example: the single byte 0x01 with init 0 shifts to 0x80 after seven steps, and the
            // eighth step gives 0x07.
            repeat(8) { c = if (c and 0x80 != 0) ((c shl 1) xor 0x07) and 0xFF else (c shl 1) and 0xFF }
        }
        return c and 0xFF
    }

    /**
     * Standard reflected CRC-32 over the whole array, returned as an unsigned value in a Long.
     */
    fun crc32(data: ByteArray): Long {
        var c = 0xFFFFFFFFL
        for (x in data) {
            c = c xor (x.toLong() and 0xFFL)
            repeat(8) { c = if (c and 1L != 0L) (c ushr 1) xor 0xEDB88320L else c ushr 1 }
        }
        // Infix calls evaluate left to right, so this is (c xor all-ones) masked to 32 bits, the
        // final inversion.
        return c xor 0xFFFFFFFFL and 0xFFFFFFFFL
    }

    /**
     * Missing payload bytes stay zero, so callers may pass short or empty data.
     */
    fun buildFrame(cmd: Int, seq: Int = 0, data: ByteArray = ByteArray(0), src: Int = SRC_WIRE): ByteArray {
        val f = ByteArray(FRAME_LEN)
        f[0] = SYNC0.toByte(); f[1] = SYNC1.toByte(); f[2] = src.toByte(); f[3] = cmd.toByte()
        // Sequence is little-endian: seq 0x1234 gives bytes 34 12.
        f[4] = (seq and 0xFF).toByte(); f[5] = ((seq ushr 8) and 0xFF).toByte()
        // Payloads longer than DATA_LEN are silently truncated to 18 bytes.
        System.arraycopy(data, 0, f, 6, minOf(data.size, DATA_LEN))
        // CRC covers bytes 0..23, including both sync bytes, and parseFrame checks the same range.
        f[24] = crc8(f, 0, 24).toByte()
        return f
    }

    /**
     * data always holds exactly DATA_LEN bytes when produced by parseFrame.
     */
    data class Frame(val cmd: Int, val seq: Int, val data: ByteArray, val src: Int)

    fun parseFrame(buf: ByteArray, off: Int = 0): Frame? {
        /**
         * Returns null rather than throwing when fewer than 25 bytes remain after off.
         */
        if (buf.size - off < FRAME_LEN) return null
        if ((buf[off].toInt() and 0xFF) != SYNC0 || (buf[off + 1].toInt() and 0xFF) != SYNC1) return null
        /**
         * A bad CRC yields null; FrameParser then slides forward one byte and keeps searching.
         */
        if (crc8(buf, off, off + 24) != (buf[off + 24].toInt() and 0xFF)) return null
        return Frame(buf[off + 3].toInt() and 0xFF,
                     (buf[off + 4].toInt() and 0xFF) or ((buf[off + 5].toInt() and 0xFF) shl 8),
                     buf.copyOfRange(off + 6, off + 24), buf[off + 2].toInt() and 0xFF)
    }

    // ---- LE 读取 ----
    fun u16(d: ByteArray, o: Int) = (d[o].toInt() and 0xFF) or ((d[o + 1].toInt() and 0xFF) shl 8)
    /**
     * Two's-complement conversion: bytes FF FF give 65535, which becomes -1.
     */
    fun i16(d: ByteArray, o: Int): Int { val v = u16(d, o); return if (v > 32767) v - 65536 else v }
    /**
     * Assembled in a Long so a high byte ≥ 0x80 stays positive instead of turning the value
     * negative.
     */
    fun u32(d: ByteArray, o: Int): Long =
        ((d[o].toLong() and 0xFF) or ((d[o + 1].toLong() and 0xFF) shl 8) or
         ((d[o + 2].toLong() and 0xFF) shl 16) or ((d[o + 3].toLong() and 0xFF) shl 24)) and 0xFFFFFFFFL
    /**
     * Reads an IEEE-754 float stored little-endian at o.
     */
    fun f32(d: ByteArray, o: Int) = ByteBuffer.wrap(d, o, 4).order(ByteOrder.LITTLE_ENDIAN).float
    private fun putU16(d: ByteArray, o: Int, v: Int) { d[o] = (v and 0xFF).toByte(); d[o + 1] = ((v ushr 8) and 0xFF).toByte() }
    private fun putI16(d: ByteArray, o: Int, v: Int) = putU16(d, o, v and 0xFFFF)
    /**
     * The temporary buffer gives little-endian float bytes, copied into d at o.
     */
    private fun putF32(d: ByteArray, o: Int, v: Float) { val b = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putFloat(v).array(); System.arraycopy(b, 0, d, o, 4) }
    /**
     * Fresh zero-filled payload; unused tail bytes of every command stay zero.
     */
    private fun d18() = ByteArray(DATA_LEN)

    // ---- 命令帧构造 ----
    fun tuneWrite(pid: Int, value: Float) = d18().also { putU16(it, 0, pid); putF32(it, 2, value) }.let { buildFrame(CMD_TUNE_WRITE, 0, it) }
    fun tuneRead(pid: Int) = d18().also { putU16(it, 0, pid) }.let { buildFrame(CMD_TUNE_READ, 0, it) }
    fun tuneReadAll() = d18().also { putU16(it, 0, 0); putU16(it, 2, 0) }.let { buildFrame(CMD_TUNE_READ_ALL, 0, it) }
    fun tuneSave() = buildFrame(CMD_TUNE_SAVE)
    fun tuneFactory() = buildFrame(CMD_TUNE_FACTORY)
    fun infoReq() = buildFrame(CMD_INFO_REQ)
    /**
     * Payload: byte 0 = enable flag, bytes 1..2 = period in ms (little-endian).
     */
    fun telemCtrl(enable: Boolean, periodMs: Int = 100) = d18().also { it[0] = (if (enable) 1 else 0).toByte(); putU16(it, 1, periodMs) }.let { buildFrame(CMD_TELEM_CTRL, 0, it) }
    fun scopeCtrl(mode: Int, chmask: Int, div: Int, samples: Int, trigCh: Int = 0xFF,
                  trigEdge: Int = 0, trigLevel: Int = 0, pretrig: Int = 20) =
        d18().also {
            // Scope payload layout: mode, channel mask, u16 divider at 2, u16 sample count at 4.
            it[0] = mode.toByte(); it[1] = chmask.toByte(); putU16(it, 2, div); putU16(it, 4, samples)
            // Then trigger channel, edge, signed 16-bit level at 8 and pretrigger at 10; bytes
            // 11..17 stay zero.
            it[6] = trigCh.toByte(); it[7] = trigEdge.toByte(); putI16(it, 8, trigLevel); it[10] = pretrig.toByte()
        }.let { buildFrame(CMD_SCOPE_CTRL, 0, it) }
    fun outputCtrl(op: Int) = d18().also { it[0] = op.toByte() }.let { buildFrame(CMD_OUTPUT_CTRL, 0, it) }
    fun devInfoReq() = buildFrame(CMD_DEV_INFO_REQ)

    data class DevInfo(val name: String, val variant: Int)
    /**
     * Needs at least 17 bytes: a 16-byte name field followed by the variant byte.
     */
    fun decodeDevInfo(d: ByteArray): DevInfo? {
        if (d.size < 17) return null
        // Name ends at the first NUL; non-printable bytes are dropped, not replaced.
        val name = buildString { for (i in 0 until 16) { val b = d[i].toInt() and 0xFF; if (b == 0) break; if (b in 32..126) append(b.toChar()) } }
        // A name that is empty or only spaces becomes "UNKNOWN".
        return DevInfo(name.ifBlank { "UNKNOWN" }, d[16].toInt() and 0xFF)
    }

    // ---- 上报解码 ----
    data class Telem(val vOut: Float, val iOut: Float, val pOut: Float, val vIn: Float, val temp: Float,
                     val vSet: Float, val iSet: Float, val duty: Float, val mode: Int, val flags: Int) {
        /**
         * Status bits in flags: bit0 enabled, bit1 CC, bit2 CP, bit3 fault, bit4 sync.
         */
        val enabled get() = flags and 1 != 0
        val cc get() = flags and 2 != 0
        val cp get() = flags and 4 != 0
        val fault get() = flags and 8 != 0
        val sync get() = flags and 0x10 != 0
        val modeName get() = if (mode in MODE_NAMES.indices) MODE_NAMES[mode] else "?"
    }
    fun decodeTelem(d: ByteArray): Telem? {
        // Needs the full 18-byte payload because mode and flags sit in bytes 16 and 17.
        if (d.size < DATA_LEN) return null
        // Fixed-point fields: e.g. vOut bytes 88 13 = 5000 → 5.0 V; temperature is signed tenths,
        // so raw -25 → -2.5.
        return Telem(u16(d, 0) / 1000f, u16(d, 2) / 1000f, u16(d, 4) / 100f, u16(d, 6) / 1000f,
                     i16(d, 8) / 10f, u16(d, 10) / 1000f, u16(d, 12) / 1000f, u16(d, 14) / 100f,
                     d[16].toInt() and 0xFF, d[17].toInt() and 0xFF)
    }

    // ---- 捕获帧 [SCOPE_DATA] ----
    data class ScopeChannel(val ch: Int, val values: FloatArray)
    /**
     * last and overflow come from the top two bits of the header byte; frameNo is an 8-bit
     * counter.
     */
    data class ScopeData(val frameNo: Int, val last: Boolean, val overflow: Boolean, val channels: List<ScopeChannel>)
    fun decodeScopeData(d: ByteArray): ScopeData? {
        if (d.size < DATA_LEN) return null
        val frameNo = d[0].toInt() and 0xFF
        /**
         * Header byte bits: 7 last, 6 overflow, 5..4 format, 3..0 channel mask.
         */
        val head = d[1].toInt() and 0xFF
        val last = head and 0x80 != 0
        val overflow = head and 0x40 != 0
        /**
         * Format 0 allows 1 channel, 1 allows 2, and 2 or 3 allow 4.
         */
        val fmt = (head ushr 4) and 0x03
        val chmask = head and 0x0F
        /**
         * Eight signed 16-bit samples fill payload bytes 2..17.
         */
        val raw = IntArray(8) { i -> i16(d, 2 + i * 2) }
        /**
         * Lists enabled channel numbers in ascending order from the mask.
         */
        val chans = (0..3).filter { chmask and (1 shl it) != 0 }
        // fmt 决定最多可用通道数, 8 个样本按通道交错排列
        val nch = when (fmt) { 0 -> 1; 1 -> 2; else -> 4 }.let { if (chans.size > it) chans.subList(0, it) else chans }
        /**
         * With an empty mask nc is forced to 1 to avoid division by zero, and the result has no
         * channels. Example: head 0x13 → format 1, channels [0,1], nc 2, four time points per
         * channel.
         */
        val nc = maxOf(nch.size, 1); val ntime = 8 / nc
        /**
         * Samples are interleaved by channel: channel at position index takes raw[index],
         * raw[index+nc], …, each divided by its CH_SCALE.
         */
        val out = nch.mapIndexed { index, ch ->
            ScopeChannel(ch, FloatArray(ntime) { t -> val idx = t * nc + index; if (idx < 8) raw[idx] / CH_SCALE[ch] else 0f })
        }
        return ScopeData(frameNo, last, overflow, out)
    }

    // ---- INFO / STATE / 其它 ----
    data class Info(val protoVer: Int, val fwVer: Int, val fwSize: Long, val ctrlHz: Long, val scopeMax: Int, val adcBits: Int, val nParams: Int)
    fun decodeInfo(d: ByteArray): Info? {
        if (d.size < 17) return null
        /**
         * Byte 15 is skipped; nParams comes from byte 16.
         */
        return Info(u16(d, 0), u16(d, 2), u32(d, 4), u32(d, 8), u16(d, 12), d[14].toInt() and 0xFF, d[16].toInt() and 0xFF)
    }
    data class ScopeState(val state: Int, val captured: Int, val frames: Int, val rateKhz: Int, val chmask: Int)
    /**
     * Layout: state byte, u16 captured at 1, u16 frames at 3, u16 rate at 5, mask at 7.
     */
    fun decodeScopeState(d: ByteArray): ScopeState? {
        if (d.size < 8) return null
        return ScopeState(d[0].toInt() and 0xFF, u16(d, 1), u16(d, 3), u16(d, 5), d[7].toInt() and 0xFF)
    }
    /**
     * Pairs a u16 parameter id with its little-endian float value at offset 2.
     */
    fun reportValue(d: ByteArray): Pair<Int, Float>? = if (d.size < 6) null else Pair(u16(d, 0), f32(d, 2))
    /**
     * Returns the first two payload bytes as unsigned ints.
     */
    fun decodeAck(d: ByteArray): Pair<Int, Int>? = if (d.size < 2) null else Pair(d[0].toInt() and 0xFF, d[1].toInt() and 0xFF)

    // ---- 参数表 ----
    data class Param(val id: Int, val key: String, val name: String, val unit: String,
                     val min: Float, val max: Float, val step: Float, val digits: Int, val readOnly: Boolean, val group: Int)

    /**
     * Param.group indexes this array (0..7).
     */
    val GROUPS = arrayOf("设定", "电压环 CV", "电流环 CC", "功率环 CP", "保护阈值", "校准", "调试/系统", "实时测量")

    /**
     * Read-only measurement entries carry min, max and step of 0. Writable ones give the range,
     * step and displayed decimal places.
     */
    val PARAMS: List<Param> = listOf(
        Param(0x0001, "VSET", "电压设定", "V", 0f, 24f, 0.1f, 2, false, 0),
        Param(0x0002, "ISET", "电流设定", "A", 0f, 5f, 0.1f, 2, false, 0),
        Param(0x0005, "PSET", "功率设定", "W", 0f, 60f, 1f, 1, false, 0),
        Param(0x0201, "KP_V", "Kp 电压环", "", 0f, 10f, 0.01f, 4, false, 1),
        Param(0x0202, "KI_V", "Ki 电压环", "", 0f, 10f, 0.01f, 4, false, 1),
        Param(0x0205, "KD_V", "Kd 电压环", "", 0f, 10f, 0.01f, 4, false, 1),
        Param(0x0203, "KP_I", "Kp 电流环", "", 0f, 10f, 0.01f, 4, false, 2),
        Param(0x0204, "KI_I", "Ki 电流环", "", 0f, 10f, 0.01f, 4, false, 2),
        Param(0x0206, "KD_I", "Kd 电流环", "", 0f, 10f, 0.01f, 4, false, 2),
        Param(0x0207, "KP_P", "Kp 功率环", "", 0f, 10f, 0.01f, 4, false, 3),
        Param(0x0208, "KI_P", "Ki 功率环", "", 0f, 10f, 0.01f, 4, false, 3),
        Param(0x0209, "KD_P", "Kd 功率环", "", 0f, 10f, 0.01f, 4, false, 3),
        Param(0x0301, "OCP_A", "软件过流", "A", 0f, 6.5f, 0.1f, 2, false, 4),
        Param(0x0302, "OVP_V", "过压保护", "V", 0f, 30f, 0.5f, 2, false, 4),
        Param(0x0303, "OTMP_C", "过温保护", "°C", 0f, 125f, 1f, 1, false, 4),
        Param(0x0401, "CAL_V", "电压增益校准", "", 0.5f, 2f, 0.001f, 4, false, 5),
        Param(0x0402, "CAL_I", "电流增益校准", "", 0.5f, 2f, 0.001f, 4, false, 5),
        Param(0x0403, "CAL_I_OFF", "电流零点偏移", "V", -1f, 1f, 0.001f, 4, false, 5),
        Param(0x0501, "SOFTSLEW", "软启斜率", "V/ms", 0.01f, 5f, 0.01f, 3, false, 6),
        Param(0x0502, "TELEM_MS", "遥测周期", "ms", 10f, 1000f, 10f, 0, false, 6),
        Param(0x0503, "SCOPE_DIV", "捕获分频", "", 1f, 255f, 1f, 0, false, 6),
        Param(0x0100, "VOUT_MEAS", "输出电压", "V", 0f, 0f, 0f, 2, true, 7),
        Param(0x0101, "IOUT_MEAS", "输出电流", "A", 0f, 0f, 0f, 3, true, 7),
        Param(0x0105, "POUT_MEAS", "输出功率", "W", 0f, 0f, 0f, 2, true, 7),
        Param(0x0102, "VIN_MEAS", "输入电压", "V", 0f, 0f, 0f, 2, true, 7),
        Param(0x0103, "TEMP_MEAS", "功率级温度", "°C", 0f, 0f, 0f, 1, true, 7),
        Param(0x0106, "DUTY", "占空比", "%", 0f, 0f, 0f, 2, true, 7),
        Param(0x0107, "MODE", "控制模式", "", 0f, 0f, 0f, 0, true, 7),
        Param(0x0104, "STATE", "状态字", "", 0f, 0f, 0f, 0, true, 7),
        Param(0x0108, "FAULT", "故障位图", "", 0f, 0f, 0f, 0, true, 7)
    )
    /**
     * associateBy would keep the last entry on a duplicate id; the ids listed here are distinct.
     */
    val PARAM_BY_ID = PARAMS.associateBy { it.id }

    // ---- W 容器读取 ----
    fun parseWContainer(blob: ByteArray): ByteArray? {
        // The header built by buildWContainer is exactly 36 bytes.
        if (blob.size < 36) return null
        if (String(blob, 0, 8, Charsets.US_ASCII) != "PYOTA002") return null
        // Only the length and the 8-byte magic are checked. The returned bytes are the payload as
        // stored, i.e. still XTEA-CTR encrypted.
        return blob.copyOfRange(36, blob.size)
    }

    // ---- W 容器构建 ----
    private val OTA_KEY_BYTES = "REPLACE-ME-KEY16".toByteArray(Charsets.US_ASCII)
    /**
     * Packs the 16 key bytes into four 32-bit words, little-endian within each word.
     */
    private val OTA_KEY = IntArray(4) { i ->
        (OTA_KEY_BYTES[i * 4].toInt() and 0xFF) or
            ((OTA_KEY_BYTES[i * 4 + 1].toInt() and 0xFF) shl 8) or
            ((OTA_KEY_BYTES[i * 4 + 2].toInt() and 0xFF) shl 16) or
            ((OTA_KEY_BYTES[i * 4 + 3].toInt() and 0xFF) shl 24)
    }

    /**
     * XTEA block encryption of one 64-bit block: 32 cycles, each updating v0 then v1 with a key
     * word chosen from sum.
     */
    private fun xteaEnc(v0in: Int, v1in: Int, k: IntArray): IntArray {
        var v0 = v0in; var v1 = v1in; var sum = 0; val delta = -0x61C88647
        repeat(32) {
            // Because + binds tighter than the infix xor, this is (((v1<<4)^(v1>>>5)) + v1) xor
            // (sum + key word).
            v0 += ((v1 shl 4) xor (v1 ushr 5)) + v1 xor (sum + k[sum and 3])
            sum += delta
            v1 += ((v0 shl 4) xor (v0 ushr 5)) + v0 xor (sum + k[(sum ushr 11) and 3])
        }
        return intArrayOf(v0, v1)
    }

    /**
     * CTR mode: XORs data with a keystream, so the same call both encrypts and decrypts. off is
     * the byte position of data[0] within the whole stream.
     */
    fun xteaCtrCrypt(data: ByteArray, nonce: ByteArray, off: Int = 0): ByteArray {
        val out = ByteArray(data.size)
        // Counter block is off / 8, e.g. off 13 starts in block 1.
        var done = 0; var blk = off ushr 3
        // Nonce bytes 0..7 are read as two big-endian words; nonce must hold at least 8 bytes.
        val n0 = ((nonce[0].toInt() and 0xFF) shl 24) or ((nonce[1].toInt() and 0xFF) shl 16) or
                 ((nonce[2].toInt() and 0xFF) shl 8) or (nonce[3].toInt() and 0xFF)
        val n1 = ((nonce[4].toInt() and 0xFF) shl 24) or ((nonce[5].toInt() and 0xFF) shl 16) or
                 ((nonce[6].toInt() and 0xFF) shl 8) or (nonce[7].toInt() and 0xFF)
        while (done < data.size) {
            // The counter is added to the second nonce word with 32-bit wraparound and then
            // encrypted to give 8 keystream bytes.
            val v = xteaEnc(n0, n1 + blk, OTA_KEY)
            // Keystream bytes are the two output words taken big-endian.
            val ks = IntArray(8) { i -> when (i) { 0 -> (v[0] ushr 24) and 0xFF; 1 -> (v[0] ushr 16) and 0xFF; 2 -> (v[0] ushr 8) and 0xFF; 3 -> v[0] and 0xFF; 4 -> (v[1] ushr 24) and 0xFF; 5 -> (v[1] ushr 16) and 0xFF; 6 -> (v[1] ushr 8) and 0xFF; else -> v[1] and 0xFF } }
            // Position inside the current block: off 13 gives 5, so the first pass uses keystream
            // bytes 5..7 for 3 data bytes.
            val o8 = (off + done) and 7
            val n = minOf(8 - o8, data.size - done)
            for (i in 0 until n) out[done + i] = ((data[done + i].toInt() and 0xFF) xor ks[o8 + i]).toByte()
            done += n; blk = (off + done) ushr 3
        }
        return out
    }

    /**
     * Output is a 36-byte header followed by the encrypted firmware, the same length as fw.
     */
    fun buildWContainer(fw: ByteArray, version: Int = 0x0100, nonce: ByteArray? = null): ByteArray {
        // Without a caller nonce, 8 random bytes are drawn, so two builds of the same firmware
        // differ.
        val n = nonce ?: ByteArray(8).also { SecureRandom().nextBytes(it) }
        val h = ByteArray(36)
        System.arraycopy("PYOTA002".toByteArray(Charsets.US_ASCII), 0, h, 0, 8)
        // Header bytes 8..13: u16 2, u16 version, u16 zero, all little-endian.
        putU16(h, 8, 2); putU16(h, 10, version); putU16(h, 12, 0)
        // Firmware size and its CRC32 are computed over the plaintext, before encryption.
        val size = fw.size.toLong(); val crc = crc32(fw)
        h[14] = (size and 0xFF).toByte(); h[15] = ((size ushr 8) and 0xFF).toByte()
        h[16] = ((size ushr 16) and 0xFF).toByte(); h[17] = ((size ushr 24) and 0xFF).toByte()
        h[18] = (crc and 0xFF).toByte(); h[19] = ((crc ushr 8) and 0xFF).toByte()
        h[20] = ((crc ushr 16) and 0xFF).toByte(); h[21] = ((crc ushr 24) and 0xFF).toByte()
        putU16(h, 22, 21)
        System.arraycopy(n, 0, h, 24, 8)
        // Header CRC covers bytes 0..31, including the nonce, and is stored little-endian at
        // 32..35.
        val hc = crc32(h.copyOfRange(0, 32))
        h[32] = (hc and 0xFF).toByte(); h[33] = ((hc ushr 8) and 0xFF).toByte()
        h[34] = ((hc ushr 16) and 0xFF).toByte(); h[35] = ((hc ushr 24) and 0xFF).toByte()
        // Encryption starts at stream offset 0, i.e. counter block 0.
        return h + xteaCtrCrypt(fw, n, 0)
    }

    // ---- 流式帧缓冲: feed 任意分片, 取出完整 25B 帧 ----
    class FrameParser {
        /**
         * Holds the bytes not yet consumed, i.e. at most a partial frame or unsynced tail between
         * calls.
         */
        private var buf = ByteArray(0)
        /**
         * Appends chunk and returns every valid frame now complete, in stream order.
         */
        fun feed(chunk: ByteArray): List<Frame> {
            buf += chunk
            val out = ArrayList<Frame>()
            var i = 0
            while (buf.size - i >= FRAME_LEN) {
                // Sync bytes alone are not enough; the frame is accepted only if parseFrame's CRC
                // check passes.
                if ((buf[i].toInt() and 0xFF) == SYNC0 && (buf[i + 1].toInt() and 0xFF) == SYNC1) {
                    val f = parseFrame(buf, i)
                    // After a good frame, scanning jumps past all 25 bytes so frame contents are
                    // not rescanned.
                    if (f != null) { out.add(f); i += FRAME_LEN; continue }
                }
                // Skips one byte on no sync or bad CRC, resynchronising on noise.
                i++
            }
            // Drops consumed bytes; fewer than 25 bytes always remain, kept for the next feed.
            if (i > 0) buf = buf.copyOfRange(i, buf.size)
            return out
        }
        /**
         * Discards any buffered partial frame, e.g. when the link is reopened.
         */
        fun reset() { buf = ByteArray(0) }
    }
}
