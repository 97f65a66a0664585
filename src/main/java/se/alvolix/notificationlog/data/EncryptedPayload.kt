package se.alvolix.notificationlog.data

/** An AES-GCM cipher text with the initialization vector it was encrypted under. */
class EncryptedPayload(
    val initializationVector: ByteArray,
    val cipherText: ByteArray,
)
