/*
 * Removes leftover translation connection data. It clears that connection's private preferences
 * and deletes its Android Keystore entry if present, ignoring any Keystore failure.
 */
package com.peltenix.sopreader

import android.content.Context

import java.security.KeyStore

fun removeRetiredTranslationConnection(context: Context) {
    context.getSharedPreferences("translation_connection", Context.MODE_PRIVATE).edit().clear().commit()
    runCatching {
        KeyStore.getInstance("AndroidKeyStore").apply {
            load(null)
            if (containsAlias("naflet_translation")) deleteEntry("naflet_translation")
        }
    }
}
