/*
 * Keeps notification images as AES-GCM-encrypted <id>.bin files in a private directory, and each
 * method validates the id first. save encrypts and writes atomically; read parses a
 * length-prefixed IV and decrypts the rest.
 */
package se.alvolix.notificationlog.data

import android.content.Context
import android.util.AtomicFile
import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException

/** Stores encrypted notification images under stable IDs. */
class EncryptedImageStore(context: Context) {
    private val directory = File(context.filesDir, "notification-images").apply { mkdirs() }
    private val cipher = AesGcmCipher(LogEncryptionKeyProvider().getOrCreate())

    fun save(id: String, bytes: ByteArray) {
        require(IMAGE_ID_PATTERN.matches(id)) { "Invalid notification image ID." }
        // Checks plaintext size: 5,242,880 bytes passes, one more throws.
        require(bytes.size <= MAX_IMAGE_BYTES) {
            "Notification image exceeds the 5 MiB retention limit."
        }

        AtomicFile(File(directory, "$id.bin")).writeEncrypted(cipher.encrypt(bytes))
    }

    fun read(id: String): ByteArray? {
        require(IMAGE_ID_PATTERN.matches(id)) { "Invalid notification image ID." }
        val file = File(directory, "$id.bin")
        if (!file.exists()) {
            return null
        }

        return try {
            DataInputStream(file.inputStream()).use { input ->
                val initializationVectorLength = input.readUnsignedByte()
                // Layout: one unsigned length byte, the IV, then ciphertext to end of file;
                // lengths 13..32 pass here, but decrypt accepts only 12.
                require(initializationVectorLength in 12..32) {
                    "Invalid notification image IV length."
                }
                val initializationVector = ByteArray(initializationVectorLength)
                input.readFully(initializationVector)
                val cipherText = input.readBytes()
                require(cipherText.isNotEmpty()) { "Empty encrypted notification image." }
                cipher.decrypt(
                    EncryptedPayload(
                        initializationVector = initializationVector,
                        cipherText = cipherText,
                    ),
                )
            }
        } catch (_: FileNotFoundException) {
            // A file deleted after the exists check reads as missing; format and decryption errors
            // still propagate.
            null
        }
    }

    fun exists(id: String): Boolean {
        require(IMAGE_ID_PATTERN.matches(id)) { "Invalid notification image ID." }
        return File(directory, "$id.bin").isFile
    }

    fun delete(id: String) {
        require(IMAGE_ID_PATTERN.matches(id)) { "Invalid notification image ID." }
        // File.delete's result is ignored, so a missing image is silently skipped.
        File(directory, "$id.bin").delete()
    }

    private companion object {
        const val MAX_IMAGE_BYTES = 5 * 1024 * 1024
        /**
         * Exactly 36 hex digits or hyphens, so an id holds no path separator or dot and stays
         * inside directory.
         */
        val IMAGE_ID_PATTERN = Regex("[0-9a-f-]{36}")
    }
}
