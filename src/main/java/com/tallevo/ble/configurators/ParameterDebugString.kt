/*
 * Builds one-line debug descriptions of parameters for logs.
 */
package com.tallevo.ble.configurators

fun parameterDebugString(parameter: Parameter<*>): String =
    "class=${parameter.javaClass.simpleName}, name=${parameter.name}, " +
        "realValue=${parameter.realValue}, marshalledValue=${parameter.marshalledValue}"

/**
 * Shows only the index and the settings value, not the base Parameter fields.
 */
fun unityParameterDebugString(parameter: UnityParameter<*>): String =
    "parameterIndex=${parameter.getParameterIndex()}, parameterValue=${parameter.parameterValue}"
