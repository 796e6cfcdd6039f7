// Stand-in for CICS's JCICS class, so the program runs outside CICS: the checked exception that a
// CICS condition (CONTAINERERR, QIDERR) raises, with its RESP2 value.
package com.ibm.cics.server;

public class CicsConditionException extends Exception {

	private final int resp2;

	public CicsConditionException(String message, int resp2) {
		super(message);
		this.resp2 = resp2;
	}

	public int getRESP2() {
		return resp2;
	}
}
