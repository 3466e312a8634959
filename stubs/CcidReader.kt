// Stand-in for the hardware and the host, for runs under Robolectric; not the real reader.
// CcidReader is a USB CCID smart-card reader on the phone's OTG port with a card in it (or none),
// answering the CCID commands and the ISO 7816-4 SELECT that the app sends, each answer computed
// from the command. ShadowCcidConnection is the USB connection to it, ShadowPermissionUsbManager the
// system's USB permission dialog. robolectric.properties registers both shadows for every run.
package jp.co.dorvito.rikb.licensedemo.stubs

import android.app.PendingIntent
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbConfiguration
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowUsbManager

object CcidReader {
    /** 挿入されたカードのATR。nullなら空のリーダー。 */
    private var atr: ByteArray? = null
    /** 権限ダイアログでユーザーが許可するか。 */
    var grant = true
        private set
    /** 最後のBulk-OUTコマンドへの応答。次のBulk-INで返す。 */
    private var answer: ByteArray? = null

    /** リーダーをOTGポートに挿す（権限はまだ無い）。[interfaceClass]が0x0B以外ならCCIDでない機器。 */
    fun plugIn(atr: ByteArray?, grant: Boolean = true, interfaceClass: Int = 0x0B) {
        this.atr = atr
        this.grant = grant
        answer = null
        val bulk = UsbConstants.USB_ENDPOINT_XFER_BULK
        val intf = UsbInterface(0, 0, "CCID", interfaceClass, 0, 0)
        intf.setEndpoints(arrayOf(UsbEndpoint(0x01, bulk, 64, 0), UsbEndpoint(0x82, bulk, 64, 0)))
        val config = UsbConfiguration(1, "", 0x80, 50).apply { setInterfaces(arrayOf(intf)) }
        val serial = object : IUsbSerialReader.Stub() {
            override fun getSerial(packageName: String?) = "0001"
        }
        val device = UsbDevice.Builder(
            "/dev/bus/usb/001/002", 0x1234, 0x5678, 0, 0, 0, "Stand-in", "CCID Reader", "1.0",
            arrayOf(config), "0001", false, false, false, false, false
        ).build(serial)
        val usbManager = RuntimeEnvironment.getApplication().getSystemService(UsbManager::class.java)
        shadowOf(usbManager).addOrUpdateUsbDevice(device, false)
    }

    /** Bulk-OUTはCCIDコマンドとして受け取り、Bulk-INでその応答を返す（応答が無ければ-1）。 */
    fun transfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int): Int {
        if (endpoint.direction == UsbConstants.USB_DIR_OUT) {
            answer = command(buffer.copyOf(length))
            return length
        }
        // With no answer pending, an IN transfer returns -1 at once, whereas a real bulkTransfer
        // on an idle endpoint first waits out its timeout.
        val reply = answer ?: return -1
        answer = null
        val n = minOf(reply.size, length)
        reply.copyInto(buffer, 0, 0, n)
        return n
    }

    /** PC_to_RDR_IccPowerOn(0x62)とPC_to_RDR_XfrBlock(0x6F)にRDR_to_PC_DataBlock(0x80)で答える。 */
    private fun command(c: ByteArray): ByteArray? {
        if (c.size < 10) return null
        val card = atr ?: return dataBlock(c, 0x42, 0xFE, ByteArray(0)) // カード無し: ICC_MUTE
        return when (c[0].toInt() and 0xFF) {
            0x62 -> dataBlock(c, 0, 0, card)
            0x6F -> {
                val length = ByteBuffer.wrap(c, 1, 4).order(ByteOrder.LITTLE_ENDIAN).int
                dataBlock(c, 0, 0, apdu(c.copyOfRange(10, 10 + length)))
            }
            else -> dataBlock(c, 0x40, 0x00, ByteArray(0)) // CMD_NOT_SUPPORTED
        }
    }

    /** ヘッダ10バイト（bSlotとbSeqはコマンドから）+ データ。 */
    private fun dataBlock(c: ByteArray, status: Int, error: Int, data: ByteArray): ByteArray =
        ByteBuffer.allocate(10 + data.size).order(ByteOrder.LITTLE_ENDIAN)
            .put(0x80.toByte()).putInt(data.size).put(c[5]).put(c[6])
            .put(status.toByte()).put(error.toByte()).put(0).put(data).array()

    /** カード: ISO 7816-4のSELECT MF（00 A4 00 P2）。P2=00ならFCIテンプレート、0CならSWのみ。 */
    private fun apdu(a: ByteArray): ByteArray {
        if (a.size < 4) return byteArrayOf(0x67, 0x00)
        val (cla, ins, p1, p2) = a.take(4).map { it.toInt() and 0xFF }
        return when {
            cla != 0x00 -> byteArrayOf(0x6E, 0x00)
            ins != 0xA4 -> byteArrayOf(0x6D, 0x00)
            p1 != 0x00 || (p2 != 0x00 && p2 != 0x0C) -> byteArrayOf(0x6A, 0x86.toByte())
            p2 == 0x00 -> byteArrayOf(0x6F, 0x04, 0x83.toByte(), 0x02, 0x3F, 0x00, 0x90.toByte(), 0x00)
            else -> byteArrayOf(0x90.toByte(), 0x00)
        }
    }
}

/** USBの接続: claim/releaseは成功し、Bulk転送は[CcidReader]へ渡す。 */
@Implements(UsbDeviceConnection::class)
class ShadowCcidConnection {
    /**
     * Always succeeds for any interface and holds nothing, whereas the real claimInterface asks
     * the kernel and can return false.
     */
    @Implementation
    fun claimInterface(intf: UsbInterface, force: Boolean) = true

    @Implementation
    fun releaseInterface(intf: UsbInterface) = true

    /**
     * The timeout is ignored, and the command is answered at once in the caller's thread.
     */
    @Implementation
    fun bulkTransfer(endpoint: UsbEndpoint, buffer: ByteArray, length: Int, timeout: Int) =
        CcidReader.transfer(endpoint, buffer, length)
}

/** システムのUSB権限ダイアログ: [CcidReader.grant]のとおり許可か拒否をし、アプリのPendingIntentを送る。 */
@Implements(UsbManager::class)
class ShadowPermissionUsbManager : ShadowUsbManager() {
    /**
     * No dialog appears: the answer from CcidReader.grant goes out through the PendingIntent at
     * once, whereas the real call asks the user first when permission is not yet held.
     */
    @Implementation
    fun requestPermission(device: UsbDevice, pi: PendingIntent) {
        if (CcidReader.grant) grantPermission(device)
        pi.send(
            RuntimeEnvironment.getApplication(), 0,
            Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, CcidReader.grant)
        )
    }
}
