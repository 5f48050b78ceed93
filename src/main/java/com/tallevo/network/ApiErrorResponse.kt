/*
 * Wraps a failed Retrofit response together with the Throwable that caused it, exposing the
 * response's raw error body.
 */
package com.tallevo.network

import okhttp3.ResponseBody
import retrofit2.Response

/**
 * ApiResponse异常失败包装类
 */
internal open class ApiErrorResponse<T> constructor(
    val error: Throwable,
    originalResponse: Response<T>
) : ApiResponse<T>(originalResponse) {

    val errorBody: ResponseBody?
        get() = mOriginalResponse.errorBody()

}
