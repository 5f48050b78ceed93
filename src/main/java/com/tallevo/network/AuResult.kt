/*
 * Extension helpers over AuResult's Success and Failure cases, used like Kotlin's Result. They
 * unwrap the value, throw or return null on failure, chain a further step on success, or run
 * side-effect callbacks. The callbacks return the same result, so calls can be chained.
 */
package com.tallevo.network

/**
 * SDK内部调用network请求封装类
 *

 * 类似Kotlin Result封装类, 快速获取结果值或错误
 */
fun <V> AuResult<V>.getOrThrow(): V =
    when(this){
        is AuResult.Failure -> throw this.error
        else -> (this as AuResult.Success).value
    }

/**
 * Returns null on Failure, so a Success holding null cannot be told apart from a failure here.
 */
fun <V> AuResult<V>.getOrElse(): V? =
    when(this){
        is AuResult.Failure -> null
        else -> (this as AuResult.Success).value
    }

fun <E : Throwable> AuResult<E>.getError(): Throwable? =
    when(this){
        is AuResult.Failure -> this.error
        else -> null
    }


/**
 * Only a Success feeds transform; a Failure is passed through unchanged, which is why the return
 * type widens to AuResult<Any?>.
 */
inline fun <V> AuResult<V>.andThen(
    transform: (V) -> AuResult<V>
): AuResult<Any?> =
    when(this){
        is AuResult.Success -> transform(this.value)
        else -> this
    }

/**
 * 对 AuResult 对象进行处理
 *
 * 当执行成功时，通过解析值value处理调用者 action
 */
inline fun <T> AuResult<T>.onSuccess(action: (T) -> Unit): AuResult<T> {
    if(this is AuResult.Success) {
        action(value)
    }
    return this
}

/**
 * 对 AuResult 对象进行处理
 *
 * 当执行失败时，通过解析异常error处理调用者 action
 */
inline fun <T> AuResult<T>.onFailure(action: (error: Throwable) -> Unit): AuResult<T> {
    if(this is AuResult.Failure) {
        action(error)
    }
    return this
}
