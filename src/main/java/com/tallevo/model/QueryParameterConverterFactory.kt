package com.tallevo.model

import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * Turns @Query/@Path values into text: enums by their name, everything else by toString().
 */
class QueryParameterConverterFactory private constructor() : Converter.Factory() {

    override fun stringConverter(type: Type, annotations: Array<out Annotation>, retrofit: Retrofit): Converter<*, String>? {
        val clazz = type as? Class<*> ?: return null
        if (!clazz.isEnum) return null
        return Converter<Any, String> { value -> (value as Enum<*>).name }
    }

    companion object {
        fun create(): QueryParameterConverterFactory = QueryParameterConverterFactory()
    }
}
