package com.norravia.sdk.homeiqrc.constants;

/**
 * Provides the global RSA keys used by the client for encryption/decryption.
 */
public class RSAConstants {
	
	/**
	 * Returns the production key when prod is true, otherwise the one key that dev and qa share.
	 */
	public static String getGlobalPrivateKey(final boolean prod) {
		return (prod ? GLOBAL_PRIVATE_KEY_PROD : GLOBAL_PRIVATE_KEY_DEV_QA);
	}
	
	/**
	 * The non-prod global private RSA key, shared by the dev and qa environments.
	 */
	public static final String GLOBAL_PRIVATE_KEY_DEV_QA = "<RSAKeyValue>YOUR_DEV_QA_RSA_PRIVATE_KEY</RSAKeyValue>";
	/**
	 * The global private RSA key used on Production.
	 */
	public static final String GLOBAL_PRIVATE_KEY_PROD = "<RSAKeyValue>YOUR_PROD_RSA_PRIVATE_KEY</RSAKeyValue>";
}
