package com.pelnevio.power

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules of ApsProto's frames, decoders and W container. */
class ProtoTest {
    private fun data(vararg b: Int) = ByteArray(ApsProto.DATA_LEN).also { b.forEachIndexed { i, v -> it[i] = v.toByte() } }

    @Test
    fun frameParserJoinsSplitFramesAndSkipsGarbageAndBadCrc() {
        val a = ApsProto.buildFrame(ApsProto.CMD_TELEM, 1)
        val bad = ApsProto.buildFrame(ApsProto.CMD_ACK, 2).also { it[24] = (it[24] + 1).toByte() }
        val b = ApsProto.buildFrame(ApsProto.CMD_INFO, 3)
        val stream = byteArrayOf(0x55, 0x13) + a + bad + b
        val p = ApsProto.FrameParser()
        assertEquals(emptyList<Int>(), p.feed(stream.copyOf(20)).map { it.seq })
        assertEquals(listOf(1, 3), p.feed(stream.copyOfRange(20, stream.size)).map { it.seq })
        assertTrue(p.feed(b.copyOf(10)).isEmpty())
        assertEquals(listOf(3), p.feed(b.copyOfRange(10, 25)).map { it.seq })
    }

    @Test
    fun telemHasASignedTemperatureFlagBitsAndAQuestionMarkForAnUnknownMode() {
        val t = ApsProto.decodeTelem(data(0x39, 0x30, 0, 0, 0, 0, 0, 0, 0x9C, 0xFF, 0, 0, 0, 0, 0, 0, 9, 0x15))!!
        assertEquals(12.345f, t.vOut)
        assertEquals(-10f, t.temp)
        assertEquals(listOf(true, false, true, false, true), listOf(t.enabled, t.cc, t.cp, t.fault, t.sync))
        assertEquals("?", t.modeName)
    }

    @Test
    fun scopeDataFmtLimitsTheChannelsAndEmptyOrThreeChannelMasksKeepTheirShape() {
        // raw samples 100, 200, ... 800, little-endian
        val samples = IntArray(16) { if (it % 2 == 0) ((it / 2 + 1) * 100) and 0xFF else ((it / 2 + 1) * 100) shr 8 }
        fun decode(head: Int) = ApsProto.decodeScopeData(data(7, head, *samples))!!
        val one = decode(0x07)  // fmt 0 with three channels asked: only channel 0, all eight samples
        assertEquals(listOf(0), one.channels.map { it.ch })
        assertEquals(8, one.channels[0].values.size)
        assertEquals(0.1f, one.channels[0].values[0])
        assertEquals(emptyList<ApsProto.ScopeChannel>(), decode(0x20).channels)
        val three = decode(0xE7)  // last, overflow, fmt 2, channels 0..2: two samples each, raw[6..7] dropped
        assertTrue(three.last && three.overflow)
        assertEquals(listOf(0.1f, 0.4f), three.channels[0].values.toList())
        assertEquals(listOf(3f, 6f), three.channels[2].values.toList())
    }

    @Test
    fun wContainerBuildsThenParsesAndXteaCtrStartsMidBlock() {
        val fw = ByteArray(50) { (it * 3).toByte() }
        val nonce = ByteArray(8) { it.toByte() }
        val w = ApsProto.buildWContainer(fw, 0x0102, nonce)
        val body = ApsProto.parseWContainer(w)!!
        assertEquals(ApsProto.crc32(w.copyOf(32)), ApsProto.u32(w, 32))
        assertArrayEquals(fw, ApsProto.xteaCtrCrypt(body, nonce))
        assertArrayEquals(body.copyOfRange(5, 15), ApsProto.xteaCtrCrypt(fw.copyOfRange(5, 15), nonce, 5))
        assertEquals(null, ApsProto.parseWContainer(w.copyOf(35)))
    }
}
