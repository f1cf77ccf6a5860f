/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev804224.app945856;

public final class AdUtils {}
