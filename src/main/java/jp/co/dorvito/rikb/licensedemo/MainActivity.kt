/*
 * Talks to a USB smart-card reader over the CCID bulk protocol from three buttons: list attached
 * devices, power on the card and compare its ATR with a known value, or send SELECT MF candidates.
 * The two card buttons go through requestPermissionThen, which runs the probe at once when
 * permission already exists. Otherwise it stores the device and action in
 * pendingDevice/pendingAction until usbReceiver gets the permission broadcast. Each probe runs
 * inside openCcidSession, which finds the CCID interface and bulk endpoints, claims the interface,
 * and closes the connection in a finally block. Commands are built as 10-byte CCID headers and
 * exchanged by transceiveCcid, and the parsed CcidResponse is turned into text for resultView.
 */
package jp.co.dorvito.rikb.licensedemo

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbDeviceConnection
import android.hardware.usb.UsbEndpoint
import android.hardware.usb.UsbInterface
import android.hardware.usb.UsbManager
import android.os.Build
import android.os.Bundle
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

/**
 * Must be the same string in the PendingIntent given to requestPermission and in the receiver's
 * IntentFilter, or the grant result is never delivered.
 */
private const val ACTION_USB_PERMISSION = "jp.co.dorvito.rikb.licensedemo.USB_PERMISSION"

/**
 * CCID message type of PC_to_RDR_IccPowerOn, placed in byte 0 of the command header.
 */
private const val PC_TO_RDR_ICC_POWER_ON = 0x62

private const val PC_TO_RDR_XFR_BLOCK = 0x6F

/**
 * Reply type RDR_to_PC_DataBlock; isCcidSuccess rejects any reply of another type, for both
 * power-on and XfrBlock.
 */
private const val RDR_TO_PC_DATA_BLOCK = 0x80

/**
 * Compared by exact string equality with hex() output, so it must stay uppercase hex with no
 * spaces.
 */
private const val LICENSE_ATR = "3B88800100000000B381C100FA"

/**
 * Tried in list order by performSelectMfProbe, and the label prefixes each result line; each APDU
 * is only the four header bytes, so every XfrBlock carries dwLength 4.
 */
internal val SELECT_MF_CANDIDATES = listOf(
    "P2=0x0C (no response data)" to byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x0C),
    "P2=0x00 (FCI)" to byteArrayOf(0x00, 0xA4.toByte(), 0x00, 0x00)
)

class MainActivity : AppCompatActivity() {

    private lateinit var usbManager: UsbManager
    // Both fields are assigned in onCreate before the receiver is registered and before any click
    // listener exists.
    private lateinit var resultView: TextView

    // 権限が許可された後に処理するデバイスと処理内容
    private var pendingDevice: UsbDevice? = null
    // Written only when a permission dialog is needed; the receiver reads the pair but never
    // resets it.
    private var pendingAction: ((UsbDevice) -> Unit)? = null

    // USBパーミッションの応答を受け取るブロードキャストレシーバ
    private val usbReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Ignores any broadcast whose action is not the permission action.
            if (ACTION_USB_PERMISSION != intent.action) return
            // A broadcast that arrives while no device is stored is dropped silently.
            val device = pendingDevice ?: return
            // A missing extra reads as false and is reported as a denial.
            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                // The probe runs synchronously inside onReceive, with the same blocking bulk
                // transfers as a direct button press.
                pendingAction?.invoke(device)
            } else {
                resultView.text = "USB権限が許可されませんでした。"
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        usbManager = getSystemService(Context.USB_SERVICE) as UsbManager
        resultView = findViewById(R.id.result)
        findViewById<TextView>(R.id.build_label).text = "build: 20260706-2008_v0.3.0"

        val filter = IntentFilter(ACTION_USB_PERMISSION)
        // From API 33 an export flag is passed; RECEIVER_NOT_EXPORTED still gets this broadcast
        // because requestPermissionThen scopes the intent to this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            // The older overload has no flags parameter; the annotation only silences the lint
            // warning.
            @Suppress("UnspecifiedRegisterReceiverFlag")
            registerReceiver(usbReceiver, filter)
        }

        // 接続済みUSBデバイスを一覧表示
        findViewById<Button>(R.id.btn_list).setOnClickListener {
            listDevices()
        }

        // 免許証のATR（カード種別）を取得して既知のATRと比較・表示
        findViewById<Button>(R.id.btn_atr).setOnClickListener {
            requestPermissionThen { performAtrProbe(it) }
        }

        // SELECT MFの候補APDUを順に送信して各応答のSWを表示
        findViewById<Button>(R.id.btn_select_mf).setOnClickListener {
            requestPermissionThen { performSelectMfProbe(it) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Pairs with the registration in onCreate.
        unregisterReceiver(usbReceiver)
    }

    // Builds one multi-line block per device; IDs are four-digit hex (vendorId 1234 prints
    // 0x04D2). A missing product or manufacturer name prints as "null" through the string
    // template.
    private fun describe(device: UsbDevice): String {
        val sb = StringBuilder()
        sb.append(String.format("vendorId: 0x%04X\n", device.vendorId))
        sb.append(String.format("productId: 0x%04X\n", device.productId))
        sb.append("productName: ${device.productName}\n")
        sb.append("manufacturerName: ${device.manufacturerName}\n")
        sb.append("deviceClass: ${device.deviceClass}\n")
        sb.append("interfaceCount: ${device.interfaceCount}\n")
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            sb.append(
                String.format(
                    "  [if $i] class=0x%02X subclass=0x%02X protocol=0x%02X endpoints=%d\n",
                    intf.interfaceClass, intf.interfaceSubclass, intf.interfaceProtocol, intf.endpointCount
                )
            )
        }
        return sb.toString()
    }

    private fun listDevices() {
        val devices = usbManager.deviceList.values
        if (devices.isEmpty()) {
            resultView.text = "USBデバイスが見つかりません。OTG接続とリーダーの電源を確認してください。"
            return
        }
        // Devices are separated by a "---" line.
        resultView.text = devices.joinToString("\n---\n") { describe(it) }
    }


    /** CCIDクラス（0x0B）のインターフェースを探す。見つからなければnull。 */
    private fun findCcidInterface(device: UsbDevice): UsbInterface? {
        // Returns the first interface of class 0x0B; any later CCID interface is ignored.
        for (i in 0 until device.interfaceCount) {
            val intf = device.getInterface(i)
            if (intf.interfaceClass == UsbConstants.USB_CLASS_CSCID) return intf
        }
        return null
    }

    /**
     * USB未権限なら権限ダイアログを出し、許可された時点で[action]を実行する。
     *
     * 一度権限を与えたデバイスは `hasPermission` が true になるため、ダイアログ無しで
     * 即座に[action]を実行する（毎回許可を求めない）。Android 12以降は
     * PendingIntentに FLAG_MUTABLE を付ける。
     */
    private fun requestPermissionThen(action: (UsbDevice) -> Unit) {
        // Uses only the first device in deviceList's iteration order, even when several are
        // attached.
        val device = usbManager.deviceList.values.firstOrNull()
        if (device == null) {
            resultView.text = "USBデバイスが見つかりません。"
            return
        }
        // A device already granted skips the dialog, and the action runs on the calling thread.
        if (usbManager.hasPermission(device)) {
            action(device)
            return
        }
        pendingDevice = device
        pendingAction = action
        // From API 31 a mutability flag is required; FLAG_MUTABLE lets the system add the device
        // and grant extras to this intent.
        val flags =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        val pi = PendingIntent.getBroadcast(
            this, 0, Intent(ACTION_USB_PERMISSION).setPackage(packageName), flags
        )
        resultView.text = "USB権限をリクエスト中..."
        usbManager.requestPermission(device, pi)
    }

    // ---- CCIDプロトコル組み立て ----

    /** CCID Bulk-OUT: IccPowerOnコマンド（10バイトヘッダのみ、dwLength = 0） */
    private fun buildIccPowerOnCommand(seq: Byte): ByteArray {
        // The zero-filled buffer leaves dwLength (bytes 1-4) and bytes 8-9 at 0; for seq 1 the
        // result is 62 00 00 00 00 00 01 00 00 00.
        val buf = ByteArray(10)
        buf[0] = PC_TO_RDR_ICC_POWER_ON.toByte()
        buf[5] = 0 // bSlot
        buf[6] = seq
        buf[7] = 0 // bPowerSelect = 自動
        return buf
    }

    /** CCID Bulk-OUT: XfrBlockコマンド（10バイトヘッダ + APDU） */
    private fun buildXfrBlockCommand(seq: Byte, apdu: ByteArray): ByteArray {
        // Example: APDU 00 A4 00 0C with seq 2 gives 14 bytes, 6F 04 00 00 00 00 02 00 00 00 00 A4
        // 00 0C.
        val buf = ByteArray(10 + apdu.size)
        buf[0] = PC_TO_RDR_XFR_BLOCK.toByte()
        val len = apdu.size
        // dwLength is little-endian, so the least significant byte goes first.
        buf[1] = (len and 0xFF).toByte()         // dwLength = APDUバイト数
        buf[2] = ((len shr 8) and 0xFF).toByte()
        buf[3] = ((len shr 16) and 0xFF).toByte()
        buf[4] = ((len shr 24) and 0xFF).toByte()
        buf[5] = 0                               // bSlot
        buf[6] = seq
        buf[7] = 0                               // bBWI
        buf[8] = 0                               // wLevelParameter
        buf[9] = 0
        System.arraycopy(apdu, 0, buf, 10, apdu.size)
        return buf
    }

    /** バイト列の先頭[len]バイトをHex文字列（大文字・スペースなし）に変換する。 */
    private fun hex(bytes: ByteArray, len: Int = bytes.size): String {
        val sb = StringBuilder()
        // len must not exceed bytes.size; a negative Byte formats as unsigned with %02X, so 0xB3
        // prints "B3".
        for (i in 0 until len) sb.append(String.format("%02X", bytes[i]))
        return sb.toString()
    }

    /**
     * 受信したCCID応答が RDR_to_PC_DataBlock（0x80）で、ステータス（bStatusのビット6-7）が
     * 「コマンド成功」か判定する。0=成功、1=失敗、2=時間延長要求。
     */
    private fun isCcidSuccess(resp: CcidResponse): Boolean {
        // Example: bStatus 0x40 gives commandStatus 1 (failed), and 0x00 gives 0; both this check
        // and the 0x80 message type must pass.
        val commandStatus = (resp.status shr 6) and 0x03
        return resp.messageType == RDR_TO_PC_DATA_BLOCK && commandStatus == 0
    }

    /**
     * 失敗時に原因の切り分けができるよう、応答メッセージ種別・ステータス・エラー原因を
     * 16進で整形する。
     */
    private fun formatFailure(resp: CcidResponse): String {
        // Uses the same bit extraction as isCcidSuccess, so the printed commandStatus matches the
        // success test.
        val commandStatus = (resp.status shr 6) and 0x03
        return String.format(
            "messageType=0x%02X status=0x%02X(commandStatus=%d) error=0x%02X",
            resp.messageType, resp.status, commandStatus, resp.error
        )
    }

    /**
     * CCIDコマンドを送信し、Bulk-INから応答を1回読み取って解析する。
     * 送信に失敗した場合や、応答ヘッダ(10バイト)に満たない場合、dwLengthが実際に受信した
     * データ長と合わない場合はnullを返す。
     */
    private fun transceiveCcid(
        connection: UsbDeviceConnection,
        bulkOut: UsbEndpoint,
        bulkIn: UsbEndpoint,
        command: ByteArray,
    ): CcidResponse? {
        // Waits up to 3000 ms; only a negative return counts as a send failure.
        val sent = connection.bulkTransfer(bulkOut, command, command.size, 3000)
        if (sent < 0) return null

        // ヘッダ10バイト + データ最大261バイト
        val buf = ByteArray(271)
        // A single read; a reply spread over several transfers is not joined.
        val read = connection.bulkTransfer(bulkIn, buf, buf.size, 3000)
        // Fewer than 10 bytes cannot hold the CCID header.
        if (read < 10) return null
        val messageType = buf[0].toInt() and 0xFF
        // Little-endian decode: bytes 0D 00 00 00 give 13.
        val dataLength = (buf[1].toInt() and 0xFF) or
                ((buf[2].toInt() and 0xFF) shl 8) or
                ((buf[3].toInt() and 0xFF) shl 16) or
                ((buf[4].toInt() and 0xFF) shl 24)
        // A top byte of 0x80 or more makes the Int negative. Example: read 20 with dwLength 13
        // fails because 13 > 10, while read 23 passes.
        if (dataLength < 0 || dataLength > read - 10) return null
        val status = buf[7].toInt() and 0xFF
        val error = buf[8].toInt() and 0xFF
        // Copies exactly dwLength bytes, so length always equals payload.size.
        val payload = buf.copyOfRange(10, dataLength + 10)
        return CcidResponse(messageType, dataLength, status, error, payload)
    }

    /**
     * USBデバイスをopenしてCCIDのBulk-OUT/Bulk-INの両エンドポイントを確保してから、
     * [action]を呼び出す。CCIDインターフェースが見つからない、いずれかのエンドポイントが
     * 欠けている、open/claimInterfaceに失敗した場合は、その都度の事情説明を
     * [resultView]向けの文字列として返す（成功時は[action]が返す文字列がそのまま返る）。
     */
    private fun openCcidSession(
        device: UsbDevice,
        action: (
            connection: UsbDeviceConnection,
            bulkIn: UsbEndpoint,
            bulkOut: UsbEndpoint,
        ) -> String,
    ): String {
        // Returns early from openCcidSession with the device description appended, to show what
        // the interfaces are.
        val ccidInterface = findCcidInterface(device)
            ?: return "CCID(class=0x0b)のインターフェースが見つかりませんでした。\n" +
                describe(device)

        var bulkOut: UsbEndpoint? = null
        var bulkIn: UsbEndpoint? = null
        // Non-bulk endpoints are skipped; if several bulk endpoints share a direction, the last
        // one found is kept.
        for (i in 0 until ccidInterface.endpointCount) {
            val ep = ccidInterface.getEndpoint(i)
            if (ep.type != UsbConstants.USB_ENDPOINT_XFER_BULK) continue
            if (ep.direction == UsbConstants.USB_DIR_OUT) bulkOut = ep
            if (ep.direction == UsbConstants.USB_DIR_IN) bulkIn = ep
        }
        if (bulkOut == null) return "Bulk-OUTエンドポイントが見つかりませんでした。"
        if (bulkIn == null) return "Bulk-INエンドポイントが見つかりませんでした。"

        // openDevice returns null on failure, and the message is returned without claiming
        // anything.
        val connection = usbManager.openDevice(device)
            ?: return "デバイスのopenに失敗しました。"
        // The finally block runs after the claim-failure branch and after action, so every opened
        // connection is released and closed.
        return try {
            // force=true asks Android to detach any kernel driver holding the interface.
            if (!connection.claimInterface(ccidInterface, true)) {
                "claimInterfaceに失敗しました。"
            } else {
                // The lambda takes (connection, bulkIn, bulkOut) while transceiveCcid takes
                // bulkOut before bulkIn; callers name the parameters to match.
                action(connection, bulkIn, bulkOut)
            }
        } finally {
            connection.releaseInterface(ccidInterface)
            connection.close()
        }
    }

    /**
     * IccPowerOnでATRを取得した後、SELECT MFの候補APDUを順にXfrBlockで送信し、
     * 各候補の応答SW（9000なら成功）を表示する。通信エラーや応答不足も候補ごとに表示する。
     */
    private fun performSelectMfProbe(device: UsbDevice) {
        // Each labelled return@openCcidSession ends only the lambda, and its string becomes the
        // text shown.
        resultView.text = openCcidSession(device) { connection, bulkIn, bulkOut ->
            val powerOn = transceiveCcid(connection, bulkOut, bulkIn, buildIccPowerOnCommand(1))
                ?: return@openCcidSession "ICC PowerOnのbulkTransferに失敗しました。"
            if (!isCcidSuccess(powerOn)) {
                return@openCcidSession "ICC PowerOnに失敗しました: ${formatFailure(powerOn)}"
            }

            val out = StringBuilder()
            // The ATR is the power-on payload, printed in full using its length.
            out.append("ATR=").append(hex(powerOn.payload, powerOn.length)).append("\n\n")
            // Power-on used bSeq 1, so the candidates get 2, 3 and so on, one per command.
            var seq = 2
            for ((label, apdu) in SELECT_MF_CANDIDATES) {
                val resp = transceiveCcid(
                    connection, bulkOut, bulkIn,
                    buildXfrBlockCommand((seq++).toByte(), apdu)
                )
                // Every failure kind appends a line and moves on, so one bad candidate does not
                // stop the later ones.
                if (resp == null) {
                    out.append("[$label] bulkTransferに失敗しました。\n")
                    continue
                }
                if (!isCcidSuccess(resp)) {
                    out.append("[$label] CCID通信エラー: ${formatFailure(resp)}\n")
                    continue
                }
                // Two bytes are needed for SW1 and SW2.
                if (resp.payload.size < 2) {
                    out.append("[$label] 応答が短すぎます(${resp.payload.size}バイト)\n")
                    continue
                }
                // The status word is the last two payload bytes; any data before them is not
                // shown.
                val sw1 = resp.payload[resp.payload.size - 2].toInt() and 0xFF
                val sw2 = resp.payload[resp.payload.size - 1].toInt() and 0xFF
                // Only exactly 90 00 is marked success; any other pair, for example 6A 82, prints
                // as a failure.
                val ok = sw1 == 0x90 && sw2 == 0x00
                out.append(String.format("[$label] SW=%02X %02X (%s)\n", sw1, sw2, if (ok) "成功" else "失敗"))
            }
            out.toString()
        }
    }

    /**
     * IccPowerOnでATRを取得し、運転免許証の既知ATRと一致するか（カード種別）を表示する。
     * APDUは送信せず、個人情報を読むAPDUは実装していない。
     */
    private fun performAtrProbe(device: UsbDevice) {
        // Sends only IccPowerOn and no APDU.
        resultView.text = openCcidSession(device) { connection, bulkIn, bulkOut ->
            val resp = transceiveCcid(connection, bulkOut, bulkIn, buildIccPowerOnCommand(1))
                ?: return@openCcidSession "ICC PowerOnのbulkTransferに失敗しました。"
            if (!isCcidSuccess(resp)) {
                return@openCcidSession "失敗: ${formatFailure(resp)}"
            }

            val atr = hex(resp.payload, resp.length)
            // Bits 0-1 of bStatus are the ICC status field; bStatus 0x00 gives 0.
            val iccStatus = resp.status and 0x03
            // The license note depends only on the ATR string matching exactly.
            val licenseNote = if (atr == LICENSE_ATR) {
                "\n免許証OK ✓\n※これはATR（カード種別）の一致確認のみで、個人の本人確認ではありません。ATRは全ての運転免許証で共通のため、他人の免許証でも一致します（なりすまし検出不可）。"
            } else {
                "\n免許証ではない可能性があります（ATR不一致）"
            }
            String.format(
                "成功: bStatus=0x%02X(ICC状態=%d) length=%d ATR=%s%s",
                resp.status, iccStatus, resp.length, atr, licenseNote
            )
        }
    }
}
