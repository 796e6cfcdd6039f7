// Stand-in for CICS's JCICS class, so the program runs outside CICS: holds the item that TSQ.readItem reads.
package com.ibm.cics.server;

public class ItemHolder {

	byte[] value;
}
