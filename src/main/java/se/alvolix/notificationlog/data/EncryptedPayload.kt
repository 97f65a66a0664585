package se.alvolix.notificationlog.data

import android.util.AtomicFile

/** An AES-GCM cipher text with the initialization vector it was encrypted under. */
class EncryptedPayload(
    val initializationVector: ByteArray,
    val cipherText: ByteArray,
)

/**
 * AtomicFile replaces the target only in finishWrite, so a failed write leaves any earlier file
 * intact.
 */
internal fun AtomicFile.writeEncrypted(payload: EncryptedPayload) {
    val stream = startWrite()
    try {
        // File layout: one IV-length byte, the IV, then the cipher text.
        stream.write(payload.initializationVector.size)
        stream.write(payload.initializationVector)
        stream.write(payload.cipherText)
        stream.flush()
        finishWrite(stream)
    } catch (error: Exception) {
        // Drops the partial side file, then rethrows so the caller sees the failure.
        failWrite(stream)
        throw error
    }
}
