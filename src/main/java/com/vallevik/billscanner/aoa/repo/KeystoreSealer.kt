package com.vallevik.billscanner.aoa.repo

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Seals the feed cache with AES-GCM under a key the Android Keystore holds. GCM keeps
 * a page that was changed on disk from opening at all.
 */
class KeystoreSealer(private val alias: String = ALIAS) : FeedCache.Sealer {

    override fun seal(plain: ByteArray): ByteArray {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // With no parameters the Keystore picks a fresh IV for each seal. 100 plain bytes with a
        // 12-byte IV and 16-byte tag give 1 + 12 + 116 = 129.
        cipher.init(Cipher.ENCRYPT_MODE, key())
        // The iv is written in front of the ciphertext, after one byte holding its length.
        return byteArrayOf(cipher.iv.size.toByte()) + cipher.iv + cipher.doFinal(plain)
    }

    override fun open(sealed: ByteArray): ByteArray {
        // An empty array throws here and a negative length fails the check; get drops the file
        // either way.
        val ivSize = sealed.first().toInt()
        require(ivSize in 12..16 && sealed.size > ivSize + 1) { "not a sealed page" }
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(TAG_BITS, sealed, 1, ivSize))
        return cipher.doFinal(sealed, 1 + ivSize, sealed.size - 1 - ivSize)
    }

    /**
     * Returns the Keystore key under [alias], creating it when the Keystore does not
     * hold one.
     */
    @Synchronized
    private fun key(): SecretKey {
        // Synchronized so two threads cannot both create a key; a new key leaves earlier pages
        // unopenable, and they are dropped.
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        (keyStore.getKey(alias, null) as? SecretKey)?.let { return it }

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE)
        generator.init(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build(),
        )
        return generator.generateKey()
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
        const val ALIAS = "feed_cache"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val TAG_BITS = 128
    }
}
