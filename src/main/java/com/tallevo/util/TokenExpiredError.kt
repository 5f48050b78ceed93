package com.tallevo.util

import java.io.IOException

/**
 * Errors about the access token.
 */
object TokenExpiredError {

    /** The access token's expiry time has passed; thrown from the HTTP interceptor. */
    class TokenExpiredException : IOException("The access token has expired")
}
