/*
 * Builds one shared Gson on first use that writes Joda DateTime as ISO 8601 text with milliseconds
 * and offset, and reads such text back keeping the offset it parsed instead of converting to the
 * default zone.
 */
package com.tallevo.util.gson

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import org.joda.time.DateTime
import org.joda.time.format.ISODateTimeFormat

/**
 * The Gson used for the cloud API; Joda DateTime travels as ISO 8601 text.
 */
object GsonSingleton {

    /**
     * Kotlin's default lazy is synchronized, so the builder runs once even with concurrent first
     * reads.
     */
    val gson: Gson by lazy {
        GsonBuilder()
            .registerTypeAdapter(
                DateTime::class.java,
                JsonSerializer<DateTime> { src, _, _ -> JsonPrimitive(ISODateTimeFormat.dateTime().print(src)) },
            )
            .registerTypeAdapter(
                DateTime::class.java,
                JsonDeserializer { json, _, _ -> ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(json.asString) },
            )
            .create()
    }
}
