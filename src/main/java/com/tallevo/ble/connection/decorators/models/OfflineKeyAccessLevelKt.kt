/*
 * Access-level helpers that rely on enum order, where a lower ordinal is more privileged. A null
 * level never qualifies, and an empty iterable yields null.
 */
@file:JvmName("OfflineKeyAccessLevelKt")

package com.tallevo.ble.connection.decorators.models

fun OfflineKeyAccessLevel?.isAtLeast(accessLevel: OfflineKeyAccessLevel): Boolean =
    this != null && ordinal <= accessLevel.ordinal

fun Iterable<OfflineKeyAccessLevel>.mostPrivilegedOrNull(): OfflineKeyAccessLevel? = minOrNull()
