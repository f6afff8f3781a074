package com.pelnevio.power

/** 设备档案：名称及电压/电流/功率上限。*/
data class DeviceProfile(val title: String, val vMax: Float, val iMax: Float, val pMax: Float)
