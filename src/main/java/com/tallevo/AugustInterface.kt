package com.tallevo

/**
 * The SDK's entry point type; [August] is its one instance.
 */
interface AugustInterface
