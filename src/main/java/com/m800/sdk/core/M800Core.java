/*
 * Interface with no members; it is the type that the core singleton getter returns.
 */
package com.m800.sdk.core;

public interface M800Core {
}
