/*
 * Deterministic pseudo-random generator: init XORs the seed with moduler + 1, since + binds
 * tighter than ^. Each next squares the incremented state, adds 65537, then reduces the result
 * modulo moduler and masks it to 31 bits.
 */
package com.bradezo.e2e.softcamp;

public class E2ERandom {
	long moduler = 4054409299L;
	long value;

	void init(long seed) {
		this.value = seed ^ this.moduler + 1L;
	}

	long next() {
		this.value = ((this.value + 1L) * (this.value + 1L) + 65537L & 0x7FFFFFFFFFFFFFFFL);

		this.value %= this.moduler;

		this.value &= 2147483647L;

		return this.value;
	}

	public static void main(String[] args) {
		E2ERandom rg = new E2ERandom();
		rg.init(0L);
		for (int i = 0; i < 10; i++) {
			long rnd = rg.next() % 10L;
		}
	}
}
