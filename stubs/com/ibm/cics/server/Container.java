// Stand-in for CICS's JCICS class, so the program runs outside CICS: a container keeps the bytes put in it.
package com.ibm.cics.server;

public class Container {

	private byte[] data = new byte[0];

	public void put(byte[] data, String ccsid) {
		this.data = data;
	}

	public byte[] get() {
		return data;
	}
}
