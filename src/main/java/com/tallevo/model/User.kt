/*
 * Holds a cloud user's id and optional first and last names.
 */
package com.tallevo.model

data class User(
    val id: String?,
    val firstName: String? = null,
    val lastName: String? = null,
)
