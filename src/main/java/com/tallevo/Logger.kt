package com.tallevo

/**
 * SLF4J-style logger: messages use "{}" placeholders, and a trailing Throwable argument is logged
 * as the cause. Goes through [Log].
 */
class Logger internal constructor(private val tag: String) {

    fun debug(format: String, vararg args: Any?) = Log.d(tag, format(format, args), cause(format, args))

    fun info(format: String, vararg args: Any?) = Log.i(tag, format(format, args), cause(format, args))

    fun warn(format: String, vararg args: Any?) = Log.w(tag, format(format, args), cause(format, args))

    fun error(format: String, vararg args: Any?) = Log.e(tag, format(format, args), cause(format, args))

    private fun placeholders(format: String): Int {
        var count = 0
        var index = format.indexOf("{}")
        while (index >= 0) {
            count++
            index = format.indexOf("{}", index + 2)
        }
        return count
    }

    /** The last argument is the cause when it is a Throwable that no placeholder takes. */
    private fun cause(format: String, args: Array<out Any?>): Throwable? {
        val last = args.lastOrNull()
        return if (last is Throwable && args.size > placeholders(format)) last else null
    }

    private fun format(format: String, args: Array<out Any?>): String {
        val builder = StringBuilder()
        var start = 0
        var argIndex = 0
        while (true) {
            val index = format.indexOf("{}", start)
            if (index < 0 || argIndex >= args.size) break
            builder.append(format, start, index).append(args[argIndex++].toString())
            start = index + 2
        }
        builder.append(format, start, format.length)
        return builder.toString()
    }
}
