package com.tallevo.model.supporting.credentials

/**
 * A change of a credential's state, as sent to the server after the lock took it.
 */
enum class StateCommand(val value: String) {
    LOAD("load"),
    UPDATE("update"),
    ENABLE("enable"),
    DISABLE("disable"),
    DELETE("delete"),
}
