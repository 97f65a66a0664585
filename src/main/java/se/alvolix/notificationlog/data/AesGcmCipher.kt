/*
 * Encrypts and decrypts byte arrays with AES-GCM under one fixed key, bundling each ciphertext
 * with its IV in an EncryptedPayload; decrypt rejects IVs other than 12 bytes.
 */
package se.alvolix.notificationlog.data

import javax.crypto.Cipher
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class AesGcmCipher(private val key: SecretKey) {
    fun encrypt(plainText: ByteArray): EncryptedPayload {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // No parameters are passed, so the provider generates a fresh random IV for each
        // encryption, read back through cipher.iv.
        cipher.init(Cipher.ENCRYPT_MODE, key)
        return EncryptedPayload(cipher.iv, cipher.doFinal(plainText))
    }

    fun decrypt(payload: EncryptedPayload): ByteArray {
        require(payload.initializationVector.size == IV_LENGTH_BYTES) {
            "Unexpected AES-GCM initialization-vector length."
        }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(
            Cipher.DECRYPT_MODE,
            key,
            GCMParameterSpec(TAG_LENGTH_BITS, payload.initializationVector),
        )
        // The 128-bit tag is checked here; a wrong key, wrong IV or altered ciphertext throws
        // AEADBadTagException instead of returning data.
        return cipher.doFinal(payload.cipherText)
    }

    companion object {
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_LENGTH_BYTES = 12
        private const val TAG_LENGTH_BITS = 128
    }
}
