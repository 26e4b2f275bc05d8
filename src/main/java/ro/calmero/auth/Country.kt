/*
 * Lists the supported login countries, each with its auth host, and parses country codes into
 * them.
 */
package ro.calmero.auth

enum class Country(val url: String) {

    Romania("auth.shop-ro.example"),

    Hungary("auth.shop-hu.example"),

    Bulgaria("auth.shop-bg.example");

    companion object {

        fun fromCountryCode(countryCode: String): Country {
            // Lowercasing first makes "RO" and "ro" both yield Romania; any other code throws.
            return when (countryCode.lowercase()) {
                "ro" -> Romania
                "hu" -> Hungary
                "bg" -> Bulgaria
                else -> throw IllegalArgumentException("Unkown country code. Must be one of {RO, HU, BG}")
            }
        }
    }
}
