// Stand-in for CICS's JCICS class, so the program runs outside CICS: a transient data queue whose
// records are printed on standard output as "<queue>: <record>".
package com.ibm.cics.server;

public class TDQ {

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public void writeData(byte[] record) {
		System.out.println(name + ": " + new String(record));
	}
}
