/*
 * Builds the Retrofit client for the August REST API. The OkHttpClient has 90-second timeouts,
 * optional full-body logging and a header interceptor. When a key is set, it also uses TLS 1.2
 * with a trust manager that accepts a server only if its first certificate's public key matches a
 * pinned hex string. Builder.build assembles these pieces, and createClient turns the resulting
 * Retrofit into an AugustRESTApi. On each request the interceptor swaps in a fixed header set,
 * keeps a caller-supplied accept-version, and attaches the current access token after checking it
 * has not expired.
 */
package com.tallevo.network

import android.os.Build
import com.tallevo.August
import com.tallevo.Log
import com.tallevo.Version
import com.tallevo.model.LoginResponse
import com.tallevo.model.QueryParameterConverterFactory
import com.tallevo.util.TokenExpiredError
import com.tallevo.util.parseAccessTokenToJson
import com.tallevo.util.gson.GsonSingleton
import com.google.gson.Gson
import java.math.BigInteger
import java.security.KeyManagementException
import java.security.NoSuchAlgorithmException
import java.security.SecureRandom
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPublicKey
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import okhttp3.Headers
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * @brief Builder class used to setup an instance of RestAdapter and its underlying OkHttpClient
 */
internal class AugustRESTAdapter {

    /**
     * @property pubKey A hexadecimal string representing the RSA public key used to verify the server's certificate.
     */
    internal class PubKeyManager(private val pubKey: String) : X509TrustManager {

        /**
         * Trust rests solely on the first certificate's public key matching pubKey; this method
         * examines no other property of the chain.
         */
        @Throws(CertificateException::class)
        override fun checkServerTrusted(chain: Array<X509Certificate>?, authType: String) {
            // Both a null and an empty chain fail with IllegalArgumentException rather than
            // CertificateException.
            if (chain == null) {
                throw IllegalArgumentException("checkServerTrusted: X509Certificate array is null")
            }
            if (chain.isEmpty()) {
                throw IllegalArgumentException("checkServerTrusted: X509Certificate is empty")
            }
            // The key is the hex form of the DER-encoded key; a non-RSA key makes this cast throw
            // ClassCastException.
            val serverPubKey = BigInteger(1, (chain[0].publicKey as RSAPublicKey).encoded).toString(16)
            // The comparison ignores case, so an upper-case hex pin matches the lower-case output
            // of toString(16).
            if (!pubKey.equals(serverPubKey, true)) {
                throw CertificateException("checkServerTrusted: Expected public key: " + pubKey + ", got public key:" + serverPubKey)
            }
        }

        /**
         * Returns no issuers, because acceptance depends on the key match rather than on any
         * issuing authority.
         */
        override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

        @Throws(CertificateException::class)
        override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {
        }
    }

    /**
     * A custom implementation of Okhttp's Interceptor class that allows us to insert specific headers into all requests made through this adapter.
     *
     * @property ACCEPT_VERSION_VALUE Used when the request carries no accept-version header. By default it will be "0.0.1".
     * @property headers Generated in the AugustHeaderInterceptor constructor.
     * @property tokenExpiredCallback Passed in from AugustRESTAdapter.Builder.
     *
     * @constructor Defaults acceptVersion to Version.version(). Generates the headers.
     */
    private class AugustHeaderInterceptor internal constructor (
            apiKey: String,
            acceptVersion: String = Version.version(),
            val tokenExpiredCallback: (() -> Unit)?
    ) : Interceptor {


        companion object {
            private const val HEADER_ACCEPT_VERSION = "accept-version"
            private const val HEADER_CONTENT_TYPE = "content-type"
            private const val HEADER_USER_AGENT = "User-Agent"
            private const val HEADER_AUGUST_API_KEY = "x-august-api-key"
            private const val HEADER_AUGUST_ACCESS_TOKEN = "x-august-access-token"
            private const val HEADER_PARTNER_VERSION = "x-august-sdk-version"

            /**
             * Sent when the incoming request carries no accept-version header of its own.
             */
            private const val ACCEPT_VERSION_VALUE = "0.0.1"
            private const val CONTENT_TYPE_DEFAULT_VALUE = "application/json"
            /**
             * Divides currentTimeMillis to get epoch seconds, the unit the token's expTime is
             * compared in.
             */
            private const val TIME_MILLIS_TO_SECONDS_UNIT = 1_000L
        }

        /**
         * Built once per interceptor and applied to every request; the SDK version header carries
         * the literal text "null".
         */
        private val headers: Headers = Headers.Builder()
                .add(HEADER_AUGUST_API_KEY, apiKey)
                .add(HEADER_USER_AGENT, userAgent())
                .add(HEADER_CONTENT_TYPE, CONTENT_TYPE_DEFAULT_VALUE)
                .add(HEADER_ACCEPT_VERSION, acceptVersion)
                .add(HEADER_PARTNER_VERSION, "null")
                .build()

        /**
         * With API level 33 and model "X1", this yields "August/SDK-11.17.1 (Android; SDK 33;
         * X1)"; the capacity of 60 is only a sizing hint.
         */
        private fun userAgent(): String =
            StringBuilder(60).apply {
                append("August/SDK-11.17.1 ")
                append("(Android; SDK ${Build.VERSION.SDK_INT}; ")
                append("${Build.MODEL})")
            }.toString()


        /**
         * The expiry exception is thrown from inside the OkHttp chain, so it reaches whoever
         * executed the call.
         */
        @Throws(TokenExpiredError.TokenExpiredException::class)
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val builder = request.newBuilder()

            // Replaces every header on the request with the fixed set, so per-request headers
            // other than accept-version are dropped.
            builder.headers(headers)

            // Read from the original request, so the caller's value wins; otherwise 0.0.1 is used.
            // Either way, this overwrites the accept-version taken from the fixed set.
            request.header(HEADER_ACCEPT_VERSION)?.run {
                builder.header(HEADER_ACCEPT_VERSION, this)
            } ?: builder.header(HEADER_ACCEPT_VERSION, ACCEPT_VERSION_VALUE)

            // The token is read on every request, so a token set after the client was built still
            // applies; a null or blank token means no access-token header is sent.
            August.getAccessToken()?.run {
                if(isNotBlank()) {
                    // The token is turned into JSON by parseAccessTokenToJson and read as a
                    // LoginResponse to get its expTime.
                    val loginResponse = Gson().fromJson(
                        parseAccessTokenToJson(this),
                        LoginResponse::class.java
                    )
                    // At 1_700_000_000_500 ms, now is 1_700_000_000 s, so expTime 1_699_999_999
                    // counts as expired, while expTime equal to now still passes.
                    if(System.currentTimeMillis()/TIME_MILLIS_TO_SECONDS_UNIT > loginResponse.expTime.toLong()) {
                        // The callback runs before the throw, and the request is never sent.
                        tokenExpiredCallback?.invoke()
                        throw TokenExpiredError.TokenExpiredException()
                    }
                    builder.header(HEADER_AUGUST_ACCESS_TOKEN, this)
                }
            }

            // Only requests that pass the expiry check get here, carrying the rebuilt headers.
            return chain.proceed(builder.build())
        }

    }

    /**
     * Builder class to specifically build out the REST Adapter that will interact with the AugustRESTApi
     *
     * @property apiKey API key sent with every request.
     * @property version Accept version handed to the header interceptor.
     * @property tokenExpiredCallback Optional value: Runs whenever the access token is determined to be expired.
     * @property pubKey A hexadecimal string representing the RSA public key used to verify the server's certificate.
     */
    class Builder(
        private val apiRoot: String,
        private val apiKey: String,
        pubKey: String?,
        val version: String,
        private val tokenExpiredCallback: (() -> Unit)?
    ) {

        // The server key to pin: the one given, else the fixed key.
        private var pubKey: String? = pubKey ?: "30820222300d06092a864886f70d01010105000382020f003082020a0282020100c048da8f03fe5be32cbaa8d60f6b83174a1a531f5983d4c9a98a051b47de68ee0f4a035a1e36d907f6570f4dc37f28a274f4c9ace182585f3d1eaaaacd53bca988ab3e93869b4c56981d282d7d7e86e42fd0a640e7c6118f9c5efff0130365694cb0fd6d8f1edc52952eceb593c4d3822086a8a00150c1bcf91bac65635da4801acbf511f87c75be64ffbbaf231a3e15e88bfa3433aec3c7930b21ccd87f7fa105385123c5b6b9abe199d9283e6ceb724949279a9951b6614b7c7aacefba1401181545a635a682dc92eb7bf776d9b4f138f94fb05531d243a33621eecfd8e056d1010fc0a958cd41c28245c377e6008adb17fa17cfea745ab30b3e1d3c633c9f94d54acf9e3dd513983bc7047127a09c6337b95975e1c93098aa14e61d8f5d2d74c48c4201f7898751cb9ce6bfbc870da332fe33cd44c62e1b3aa468455565d7351c89b3f44f6565bc772b09ec34cce3f42ea462ff79737779bf1d4c722c803b95aaf11cfbc58d83d40d97bd171d892be9c3ec17566c5a93371ec3b22e2dc98184605f56f60208c4193cb3b05d04e90d08053f7c4c0a1b72af91b842090c9da55f9b91b23fbdbfde757a780ab1bb1b63c2b00f1858af0e466e0a21de4c14b81d8840b3b398b5531d6c110e49d7152fea0fa2ba9390a560690ad68caf029343b96da5eda27eeb6b797cb96138215d730998c8a2d494a5cba67068f07d58cec7b10203010001"

        /**
         * The client is rebuilt on each call; no OkHttpClient or Retrofit instance is kept between
         * builds.
         */
        fun build(): Retrofit {
            val builder = OkHttpClient.Builder()
                    .connectTimeout(90, TimeUnit.SECONDS)
                    .writeTimeout(90, TimeUnit.SECONDS)
                    .readTimeout(90, TimeUnit.SECONDS)
            // The logging interceptor is added before the header interceptor, so it logs each
            // request as the caller built it, before its headers are rewritten.
            if (August.debugMode) {
                builder.addInterceptor(
                    HttpLoggingInterceptor().setLevel(
                        HttpLoggingInterceptor.Level.BODY
                    )
                )
            }

            builder.addInterceptor(AugustHeaderInterceptor(apiKey, version, tokenExpiredCallback))

            // If TLSv1.2 is unavailable or init fails, the error is only printed and the client
            // keeps OkHttp's default trust settings without pinning.
            try {
                val sslContext = SSLContext.getInstance("TLSv1.2")
                pubKey?.run {
                    val trustManager = PubKeyManager(this)
                    // No key managers are given, so no client certificate is presented; the
                    // pinning manager is the only trust manager.
                    sslContext.init(null, arrayOf<TrustManager>(trustManager), SecureRandom())
                    val sslSocketFactory = sslContext.socketFactory
                    // OkHttp takes the trust manager together with the factory made from it, so
                    // both must refer to the same PubKeyManager.
                    builder.sslSocketFactory(sslSocketFactory, trustManager)
                } ?: Log.e(TAG, "Public Key is null: Please Provide a valid Public Key")
            } catch (e: NoSuchAlgorithmException) {
                e.printStackTrace()
            } catch (e: KeyManagementException) {
                e.printStackTrace()
            }

            // Retrofit asks converter factories in the order they were added. The Gson factory
            // claims request and response bodies but supplies no string converter, so query
            // parameters can fall through to the second factory.
            val converterFactory = GsonConverterFactory.create(
                GsonSingleton.gson
            )
            val queryParameterConverterFactory = QueryParameterConverterFactory.create()

            // validateEagerly makes create check every AugustRESTApi method at once, so a badly
            // declared method fails in createClient rather than on its first call.
            return Retrofit.Builder()
                    .baseUrl(apiRoot)
                    .addConverterFactory(converterFactory)
                    .addConverterFactory(queryParameterConverterFactory)
                    .validateEagerly(true)
                    .client(builder.build()).build()
        }
    }

    companion object {
        private const val TAG = "AugustRESTAdapter"

        /**
         * Each call builds a fresh OkHttpClient and Retrofit from the builder's settings; nothing
         * is cached between calls.
         */
        fun createClient(builder : Builder): AugustRESTApi {
            return builder
                .build()
                .create(AugustRESTApi::class.java)
        }
    }

}
