package com.tallevo

/**
 * Hands out [Logger]s tagged with the simple name of the class.
 */
object LoggerFactory {

    @JvmStatic
    fun getLogger(clazz: Class<*>): Logger = Logger(clazz.simpleName)
}
