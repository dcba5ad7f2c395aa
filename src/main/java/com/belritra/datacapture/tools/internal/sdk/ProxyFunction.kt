package com.belritra.datacapture.tools.internal.sdk

/**
 * Marks a listener callback that the native proxy layer forwards. [nativeName] is the name on the
 * native side when it differs from the Kotlin name; empty means the same name.
 */
@Target(AnnotationTarget.FUNCTION)
@Retention(AnnotationRetention.RUNTIME)
annotation class ProxyFunction(val nativeName: String = "")
