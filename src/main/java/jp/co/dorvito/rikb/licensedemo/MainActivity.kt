package jp.co.dorvito.rikb.licensedemo

private const val ACTION_USB_PERMISSION = "jp.co.dorvito.rikb.licensedemo.USB_PERMISSION"

private const val PC_TO_RDR_ICC_POWER_ON = 0x62

private const val PC_TO_RDR_XFR_BLOCK = 0x6F

private const val RDR_TO_PC_DATA_BLOCK = 0x80

private const val LICENSE_ATR = ""

internal val SELECT_MF_CANDIDATES = listOf(
    "P2=0x0C (no response data)" to byteArrayOf(),
    "" to byteArrayOf()
)
