/*
 * House record: nullable id, and reassignable lock and user lists.
 */
package com.tallevo.model

data class House(
    val id: String?,
    var locks: List<Lock>?,
    var users: List<User>?,
)
