/*
 * Holds the settings used to start the SDK in an immutable data class, with a nested Builder that
 * gathers them through chained setter calls and turns them into the data class in build(). Each
 * Builder field starts at the same default as the matching constructor parameter, so a value never
 * set ends up as the constructor default. build() checks the two required values before it
 * constructs anything. Every other value may be left null, zero or at its default. Extra
 * parameters collect in a mutable map inside the Builder and are copied into a read-only map when
 * built.
 */
package com.norravia.sdk

/**
 * Configuration model for the NorraVia SDK
 */
data class HomeIQSDKConfig(
    val hostApp: HostApp,
    val webServiceUrl: String,
    val username: String?,
    val password: String?,
    val accessToken: String?,
    val phoneNumber: String?,
    val verificationCode: String?,
    val isUsingVerificationCode: Boolean = false,
    val whiteLabelCompany: Int = 0,
    val whiteLabelProperty: Int = 0,
    val whiteLabelPortfolio: Int = 0,
    val appName: String?,
    val userId: Long = 0,
    val pmuserexresxrefid: String?,
    val isGuarantor: Boolean = false,
    val flexPersonHmy: Long = 0,
    val flexPropId: Long = 0,
    val versionName: String = "NorraVia_SDK_1.0",
    val deviceLanguage: String = "en",
    val loginMethodType: Int = 1,
    val notificationToken: String?,
    val environment: String = "production",
    val country: String? = null,
    val theme: String = "dark",
    val extraParameters: Map<String, String> = emptyMap()
) {
    /**
     * Builder for HomeIQSDKConfig
     * Allows optional parameter configuration
     */
    class Builder {
        /**
         * Starts null so build() can tell that no host app was ever given; it is the one value
         * with no usable default.
         */
        private var hostApp: HostApp? = null
        /**
         * An empty string means unset, and build() rejects it. Only emptiness is checked, so a
         * blank value such as a single space still passes.
         */
        private var webServiceUrl: String = ""
        private var username: String? = null
        private var password: String? = null
        private var accessToken: String? = null
        private var phoneNumber: String? = null
        private var verificationCode: String? = null
        private var isUsingVerificationCode: Boolean = false
        private var whiteLabelCompany: Int = 0
        private var whiteLabelProperty: Int = 0
        private var whiteLabelPortfolio: Int = 0
        private var appName: String? = null
        private var userId: Long = 0
        private var pmuserexresxrefid: String? = null
        private var isGuarantor: Boolean = false
        private var flexPersonHmy: Long = 0
        private var flexPropId: Long = 0
        /**
         * This field and the defaults below match the constructor defaults, so leaving a setter
         * uncalled gives the same result as omitting that argument.
         */
        private var versionName: String = "NorraVia_SDK_1.0"
        private var deviceLanguage: String = "en"
        private var loginMethodType: Int = 1
        private var notificationToken: String? = null
        private var environment: String = "production"
        private var country: String? = null
        private var theme: String = "dark"
        /**
         * The same map instance is changed by both extraParameters() and addExtraParameter(), so
         * calls merge and a later key overwrites an earlier one. For example,
         * extraParameters(mapOf("a" to "1")) followed by addExtraParameter("a", "2") leaves a
         * mapped to 2.
         */
        private val extraParameters: MutableMap<String, String> = mutableMapOf()
        
        /**
         * Each setter stores its argument and returns this same Builder through apply, which lets
         * calls chain. Calling a setter twice keeps the last value.
         */
        fun hostApp(hostApp: HostApp) = apply { this.hostApp = hostApp }
        fun webServiceUrl(url: String) = apply { this.webServiceUrl = url }
        fun username(username: String?) = apply { this.username = username }
        fun password(password: String?) = apply { this.password = password }
        fun accessToken(token: String?) = apply { this.accessToken = token }
        fun phoneNumber(phone: String?) = apply { this.phoneNumber = phone }
        fun verificationCode(code: String?) = apply { this.verificationCode = code }
        fun isUsingVerificationCode(using: Boolean) = apply { this.isUsingVerificationCode = using }
        fun whiteLabelCompany(company: Int) = apply { this.whiteLabelCompany = company }
        fun whiteLabelProperty(property: Int) = apply { this.whiteLabelProperty = property }
        fun whiteLabelPortfolio(portfolio: Int) = apply { this.whiteLabelPortfolio = portfolio }
        fun appName(name: String?) = apply { this.appName = name }
        fun userId(id: Long) = apply { this.userId = id }
        fun pmuserexresxrefid(id: String?) = apply { this.pmuserexresxrefid = id }
        fun isGuarantor(guarantor: Boolean) = apply { this.isGuarantor = guarantor }
        fun flexPersonHmy(hmy: Long) = apply { this.flexPersonHmy = hmy }
        fun flexPropId(propId: Long) = apply { this.flexPropId = propId }
        fun versionName(version: String) = apply { this.versionName = version }
        fun deviceLanguage(language: String) = apply { this.deviceLanguage = language }
        fun loginMethodType(type: Int) = apply { this.loginMethodType = type }
        fun notificationToken(token: String?) = apply { this.notificationToken = token }
        fun environment(env: String) = apply { this.environment = env }
        fun country(country: String?) = apply { this.country = country }
        fun theme(theme: String) = apply { this.theme = theme }
        /**
         * Merges with putAll instead of replacing the map, so keys added earlier but absent from
         * params remain.
         */
        fun extraParameters(params: Map<String, String>) = apply { this.extraParameters.putAll(params) }
        fun addExtraParameter(key: String, value: String) = apply { this.extraParameters[key] = value }
        
        /**
         * Can be called more than once. Each call builds a new config from the Builder's current
         * values.
         */
        fun build(): HomeIQSDKConfig {
            // require throws IllegalArgumentException with this message when no host app was set.
            require(hostApp != null) { "hostApp is required" }
            require(webServiceUrl.isNotEmpty()) { "webServiceUrl is required" }
            
            // The !! below cannot fail after the check above. extraParameters is passed through
            // toMap(), so later changes to the Builder's map do not reach a config that was
            // already built.
            return HomeIQSDKConfig(
                hostApp = hostApp!!,
                webServiceUrl = webServiceUrl,
                username = username,
                password = password,
                accessToken = accessToken,
                phoneNumber = phoneNumber,
                verificationCode = verificationCode,
                isUsingVerificationCode = isUsingVerificationCode,
                whiteLabelCompany = whiteLabelCompany,
                whiteLabelProperty = whiteLabelProperty,
                whiteLabelPortfolio = whiteLabelPortfolio,
                appName = appName,
                userId = userId,
                pmuserexresxrefid = pmuserexresxrefid,
                isGuarantor = isGuarantor,
                flexPersonHmy = flexPersonHmy,
                flexPropId = flexPropId,
                versionName = versionName,
                deviceLanguage = deviceLanguage,
                loginMethodType = loginMethodType,
                notificationToken = notificationToken,
                environment = environment,
                country = country,
                theme = theme,
                extraParameters = extraParameters.toMap()
            )
        }
    }
}
