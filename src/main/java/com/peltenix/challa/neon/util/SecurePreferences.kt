/*
 * Wraps a SharedPreferences so each string is kept as the hex text of AESCryptor output: putString
 * encrypts then hex-encodes, and getString hex-decodes then decrypts.
 */
package com.peltenix.challa.neon.util

import android.content.SharedPreferences

class SecurePreferences (sharedPref: SharedPreferences) {
    companion object {
    }
    private val prefs = sharedPref

    private fun decryptValue(key: String, defaultValue: String?): String? {
        val stringValue = prefs.getString(key.toString(), "")
        // A missing key and an empty stored string both return defaultValue, which is what an
        // empty put leaves behind.
        return if (stringValue.isNullOrEmpty()) {
            defaultValue
        } else {
            val bytesValue = AESCryptor.hexStr2Bytes(stringValue)
            // mode 1 decrypts
            val decryptValue = AESCryptor.crypt(bytesValue, System.currentTimeMillis(), 1)
            String(decryptValue, Charsets.UTF_8)
        }
    }

    private fun encryptAndStore(key:String, value:String?) {
        try {
            val editor = prefs.edit()
            // An empty string removes the entry instead of storing ciphertext.
            if (value == "") {
                editor.remove(key)
            } else {
                val bytesValue = (value as String).toByteArray()
                // mode 0 encrypts
                val encryptedValue = AESCryptor.crypt(bytesValue, System.currentTimeMillis(), 0)
                val stringValue = AESCryptor.toHexString(encryptedValue)
                editor.putString(key, stringValue)
            }
            editor.apply()
        } catch (t:Throwable) {
            t.printStackTrace()
        }
    }

    fun getString(key:String, defaultValue:String):String? {
        return decryptValue(key, defaultValue)
    }

    fun putString(key:String, value:String){
        encryptAndStore(key, value)
    }
}
