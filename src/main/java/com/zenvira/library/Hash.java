/*
 * Builds an order-independent checksum: each add sums a string's character codes, plus one, onto
 * an int seeded with a fixed constant.
 */
package com.zenvira.library;

public class Hash {
	public static final String TAG = "Hash";
	private int mHash = 0xBEEF;
	
	public Hash() {
		
	}
	
	public Hash(String data) {
		add(data);
	}
	
	public void add(int value) {
		add(String.valueOf(value));
	}
	
	public void add(String data) {
		final int len = data.length();
		for(int i=0; i<len; i++)
			mHash += Math.abs(data.charAt(i));
		++mHash;
	}

	public int get() {
		return mHash;
	}
}
