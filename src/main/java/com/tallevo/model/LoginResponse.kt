/*
 * Holds the login reply that Gson maps from JSON, carrying identifiers, verification and presence
 * flags, contact lists, names, an access token and two expiry strings.
 */
package com.tallevo.model

import com.google.gson.annotations.SerializedName

/**
 * The field annotations let Gson match JSON keys by name, so "LastName", "FirstName" and "exp"
 * fill lastName, firstName and expTime. A key missing from the JSON leaves its field null despite
 * the non-null types. Equality compares the email and phone arrays by reference.
 */
data class LoginResponse(

    @field:SerializedName("installId")
    val installId: String,

    @field:SerializedName("applicationId")
    val applicationId: String,

    @field:SerializedName("userId")
    val userId: String,

    @field:SerializedName("vInstallId")
    val vInstallId: Boolean,

    @field:SerializedName("vPassword")
    val vPassword: Boolean,

    @field:SerializedName("vEmail")
    val vEmail: Boolean,

    @field:SerializedName("vPhone")
    val vPhone: Boolean,

    @field:SerializedName("hasInstallId")
    val hasInstallId: Boolean,

    @field:SerializedName("hasPassword")
    val hasPassword: Boolean,

    @field:SerializedName("hasEmail")
    val hasEmail: Boolean,

    @field:SerializedName("hasPhone")
    val hasPhone: Boolean,

    @field:SerializedName("isLockedOut")
    val isLockedOut: Boolean,

    @field:SerializedName("email")
    val email: Array<String>,

    @field:SerializedName("phone")
    val phone: Array<String>,

    @field:SerializedName("expiresAt")
    val expiresAt: String,

    @field:SerializedName("LastName")
    val lastName: String,

    @field:SerializedName("FirstName")
    val firstName: String,

    @field:SerializedName("accessToken")
    val accessToken: String,

    @field:SerializedName("exp")
    val expTime : String
)
