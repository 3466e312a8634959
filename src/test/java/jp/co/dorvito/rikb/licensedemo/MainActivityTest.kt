package jp.co.dorvito.rikb.licensedemo

import android.app.Activity
import android.os.Looper
import android.widget.TextView
import jp.co.dorvito.rikb.licensedemo.stubs.CcidReader
import jp.co.dorvito.rikb.licensedemo.stubs.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

private const val LICENCE_ATR = "3B88800100000000B381C100FA"

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val activity: Activity = launch()

    private fun tap(button: Int): String {
        activity.findViewById<TextView>(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return activity.findViewById<TextView>(R.id.result).text.toString()
    }

    @Test
    fun buildLabelAndNoDevice() {
        assertEquals("build: 20260706-2008_v0.3.0", activity.findViewById<TextView>(R.id.build_label).text.toString())
        assertEquals("USBデバイスが見つかりません。OTG接続とリーダーの電源を確認してください。", tap(R.id.btn_list))
    }

    @Test
    fun listShowsReader() {
        CcidReader.plugIn(LICENCE_ATR.hexToByteArray())
        val text = tap(R.id.btn_list)
        assertTrue(text, text.contains("vendorId: 0x1234\nproductId: 0x5678\n"))
        assertTrue(text, text.contains("[if 0] class=0x0B subclass=0x00 protocol=0x00 endpoints=2"))
    }

    @Test
    fun atrProbe() {
        CcidReader.plugIn(LICENCE_ATR.hexToByteArray())
        val licence = tap(R.id.btn_atr)
        assertTrue(licence, licence.startsWith("成功: bStatus=0x00(ICC状態=0) length=13 ATR=$LICENCE_ATR\n免許証OK ✓"))

        CcidReader.plugIn("3B8F8001804F0CA000000306030001000000006A".hexToByteArray())
        assertTrue(tap(R.id.btn_atr).endsWith("\n免許証ではない可能性があります（ATR不一致）"))

        CcidReader.plugIn(null)
        // An empty reader answers with status 0x42 and error 0xFE. 0x42 is 0b01000010, and its top
        // two bits, 01, give commandStatus=1.
        assertEquals("失敗: messageType=0x80 status=0x42(commandStatus=1) error=0xFE", tap(R.id.btn_atr))
    }

    @Test
    fun refusedPermissionRunsNoProbe() {
        CcidReader.plugIn(LICENCE_ATR.hexToByteArray(), grant = false)
        assertEquals("USB権限が許可されませんでした。", tap(R.id.btn_atr))
    }

    @Test
    fun deviceWithoutCcidInterface() {
        // Class 0x08 is not 0x0B, so the device's only interface does not count as CCID, yet the
        // device details still follow the message.
        CcidReader.plugIn(LICENCE_ATR.hexToByteArray(), interfaceClass = 0x08)
        val text = tap(R.id.btn_atr)
        assertTrue(text, text.startsWith("CCID(class=0x0b)のインターフェースが見つかりませんでした。\nvendorId: 0x1234\n"))
    }

    @Test
    fun selectMfProbe() {
        CcidReader.plugIn(LICENCE_ATR.hexToByteArray())
        assertEquals(
            "ATR=$LICENCE_ATR\n\n[P2=0x0C (no response data)] SW=90 00 (成功)\n[P2=0x00 (FCI)] SW=90 00 (成功)\n",
            tap(R.id.btn_select_mf)
        )
        CcidReader.plugIn(null)
        // With no card, the IccPowerOn answer is the error block, so the SELECT MF probe stops at
        // its first step.
        assertTrue(tap(R.id.btn_select_mf).startsWith("ICC PowerOnに失敗しました: "))
    }
}
