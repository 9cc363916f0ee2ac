package com.bradezo.crypto.crl.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 최근에 사용하지 않은 항목부터 버리는 최대 크기 max 의 맵 (CRL 메모리 캐시용)
 */
public class LRUCache<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final int max;

	public LRUCache(int max) {
		super(16, 0.75f, true);
		this.max = max;
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
		return size() > max;
	}
}
