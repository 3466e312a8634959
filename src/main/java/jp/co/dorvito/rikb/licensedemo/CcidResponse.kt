/*
 * Holds one parsed CCID reader-to-host message: header fields plus data bytes.
 */
package jp.co.dorvito.rikb.licensedemo

internal data class CcidResponse(
    val messageType: Int,
    val length: Int,
    val status: Int,
    val error: Int,
    val payload: ByteArray
)
