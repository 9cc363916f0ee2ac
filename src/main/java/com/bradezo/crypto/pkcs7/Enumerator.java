/*
 * Adapts an Iterator to the Enumeration interface by forwarding each call; nextElement past the
 * end throws whatever the iterator's next throws.
 */
package com.bradezo.crypto.pkcs7;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Iterator 를 Enumeration 으로 감싼다.
 */
public class Enumerator<T> implements Enumeration<T> {

	private Iterator<T> iterator;

	public Enumerator(Iterator<T> iterator) {
		this.iterator = iterator;
	}

	public boolean hasMoreElements() {
		return iterator.hasNext();
	}

	public T nextElement() {
		return iterator.next();
	}
}
