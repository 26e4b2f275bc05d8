package ro.calmero.auth

import java.io.Serializable

/**
 * Serializable so the settings can travel as an Intent extra to the webview login screen.
 */
class AuthSettings(
    val appId: String?,
    val country: Country,
    val debugMode: Boolean,
): Serializable {

    companion object {

        /**
         * Used by create() without arguments: no app ID, Romania, and no debug logging.
         */
        val default: AuthSettings = AuthSettings(null, Country.Romania, false)
    }

   /**
    * Receiver for authSettings { }. Each setter runs its lambda once, right away, and keeps the
    * value.
    */
   class KtxBuilder {
       private var appId: String? = null

       private var country: Country? = null

       private var debugMode: Boolean = false

       /**
        * Set the optional app ID to be used in the app you're integrating to. Defaults to the application's ID.
        */
       fun appId(lambda: () -> String) {
           this.appId = lambda()
       }

       /**
        * Set the country that is going to be used for login. Defaults to Romania.
        */
       fun country(lambda: () -> Country) {
           this.country = lambda()
       }

       /**
        * Set the country code that is going to be used for login. Valid values are {ro, hu, bg}. Defaults to Romania.
        */
       fun countryCode(lambda: () -> String) {
           // Throws IllegalArgumentException for any code other than ro, hu or bg, whatever its
           // case.
           this.country = Country.fromCountryCode(lambda())
       }

       /**
        * Enable debug logging. Displays DEBUG level logs. Defaults to false.
        */
       fun debugMode(lambda: () -> Boolean) {
           this.debugMode = lambda()
       }

       fun build(): AuthSettings {
           // A country never set becomes Romania. A null appId is resolved later from the host
           // context.
           return AuthSettings(appId, country ?: Country.Romania, this.debugMode)
       }
   }

    class Builder {

        private var appId: String? = null

        private var country: Country? = null

        private var debugMode: Boolean = false

        /**
         * Set the optional app ID to be used in the app you're integrating to. Defaults to the application's ID.
         */
        fun withAppId(appId: String) = this.apply {
            this.appId = appId
        }

        /**
         * Set the country that is going to be used for login. Defaults to Romania.
         */
        fun withCountry(country: Country) = this.apply {
            this.country = country
        }

        /**
         * Set the country code that is going to be used for login. Valid values are {ro, hu, bg}. Defaults to Romania.
         */
        fun withCountryCode(countryCode: String) = this.apply {
            // Throws on an unknown code before anything is assigned, so the country set earlier is
            // kept.
            val parsedResult = Country.fromCountryCode(countryCode)
            withCountry(parsedResult)
        }

        /**
         * Enable debug logging. Displays DEBUG level logs. Defaults to false.
         */
        fun setDebugMode(debugMode: Boolean) = this.apply {
            this.debugMode = debugMode
        }

        fun build(): AuthSettings {
            return AuthSettings(appId, country ?: Country.Romania, this.debugMode)
        }
    }
}

/**
 * Example: authSettings { countryCode { "hu" } } builds Hungary, with no appId and no debug
 * logging.
 */
inline fun authSettings(lambda: AuthSettings.KtxBuilder.() -> Unit): AuthSettings {
    val builder = AuthSettings.KtxBuilder()
    lambda.invoke(builder)
    return builder.build()
}
