/*
 * Declares no members and is marked deprecated, so it adds no behaviour.
 */
package com.bradezo.crypto;

@Deprecated
public class CryptoUtil{
}
