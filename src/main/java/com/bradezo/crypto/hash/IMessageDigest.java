/*
 * Contract for a hash over bytes: update feeds input, digest returns the hash and reset starts
 * over. clone is declared public so callers can copy an instance.
 */
package com.bradezo.crypto.hash;

/**
 * <p>Calculate hash arithmetic operations on byte strings.</p>
 */
public interface IMessageDigest extends Cloneable {
	public abstract String name();
	public abstract int hashSize();
	public abstract int blockSize();
	public abstract void update(byte b);
	public abstract void update(byte[] b, int off, int len);
	public abstract byte[] digest();
	public abstract void reset();
	public abstract boolean selfTest();
	public abstract Object clone();
}
