package com.tallevo.network

import retrofit2.Response

/** A successful reply without a body (or 204). */
internal class ApiEmptyResponse<T>(originalResponse: Response<T>) : ApiResponse<T>(originalResponse)

/** A successful reply with its body. */
internal class ApiSuccessResponse<T>(val body: T, originalResponse: Response<T>) : ApiResponse<T>(originalResponse)

/** The server could not be reached. */
internal class ApiUnreachableResponse<T>(error: Throwable, originalResponse: Response<T>) :
    ApiErrorResponse<T>(error, originalResponse)

/** An HTTP error reply as an exception. */
class HttpExceptionWrapper(val response: Response<*>) :
    Exception("HTTP ${response.code()} ${response.message()}".trim())
