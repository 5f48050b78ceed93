/*
 * Turns a Retrofit Response, or a thrown error plus an optional response, into one variant of the
 * sealed ApiResponse hierarchy, chosen by success, status code and exception type. The two create
 * overloads are the entry points. Every variant keeps the original response, and the shared
 * properties at the bottom read code, message, headers and the raw OkHttp response from it.
 */
package com.tallevo.network

import java.io.IOException
import okhttp3.Headers
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.ResponseBody.Companion.toResponseBody
import retrofit2.Response

/**
 * Retrofit原生Response的包装Response类
 *
 * 包装类，包含下游原生Response各字段的方法包装，便于使用
 * 核心：
 *      在create方法中根据OK、非OK、异常判断情况创建对应的Response包装类
 */
internal sealed class ApiResponse<T> constructor(internal val mOriginalResponse: Response<T>) {

    companion object {
        const val ERROR_CODE_IO = 10001
        private const val ERROR_CODE_UNKNOWN = 10000

        fun <T> create(error: Throwable, response: Response<T>?): ApiErrorResponse<T> {
            // An IOException, or a response whose status equals ERROR_CODE_IO, goes to
            // ApiUnreachableResponse; any other error goes to the plain error wrapper.
            return if (error is IOException || response?.code() == ERROR_CODE_IO) {
                // With no response, an error response with status 10001 and an empty body is
                // built, so code and headers can still be read.
                val resp = response ?: Response.error<T>(
                    ERROR_CODE_IO,
                    "".toResponseBody(null)
                )
                ApiUnreachableResponse(error, resp)
            } else {
                // Without a response, the message is kept as a text/plain body under status 10000;
                // message "parse failed" gives body "err:parse failed", and a null message gives
                // "err:null".
                val resp = response ?: Response.error<T>(
                    ERROR_CODE_UNKNOWN,
                    ("err:" + error.message).toResponseBody("text/plain".toMediaType())
                )
                ApiErrorResponse(error, resp)
            }
        }

        fun <T> create(response: Response<T>): ApiResponse<T> {
            return if (response.isSuccessful) {
                val body = response.body()
                // Status 204 counts as empty even when a body object was produced; any other 2xx
                // with a null body is also empty.
                if (body == null || response.code() == 204) {
                    ApiEmptyResponse(response)
                } else {
                    ApiSuccessResponse(body, response)
                }
            } else {
                // Non-2xx responses become an error wrapper whose Throwable is built from the
                // response itself.
                ApiErrorResponse(HttpExceptionWrapper(response), response)
            }
        }
    }

    val code: Int
        get() = mOriginalResponse.code()

    val message: String
        get() = mOriginalResponse.message()

    val headers: Headers
        get() = mOriginalResponse.headers()

    val rawResponse: okhttp3.Response
        get() = mOriginalResponse.raw()

}
