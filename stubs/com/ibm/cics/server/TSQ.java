// Stand-in for CICS's JCICS class, so the program runs outside CICS: temporary storage queues,
// kept in memory by name for as long as the JVM runs.
package com.ibm.cics.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TSQ {

	private static final Map<String, List<byte[]>> queues = new HashMap<>();

	private String name;

	public void setName(String name) {
		this.name = name;
	}

	public void writeItem(byte[] item) {
		queues.computeIfAbsent(name, queueName -> new ArrayList<>()).add(item);
	}

	/** As CICS, QIDERR when no queue of this name exists. */
	public void readItem(int item, ItemHolder holder) throws CicsConditionException {
		List<byte[]> items = queues.get(name);
		if (items == null) {
			throw new CicsConditionException("QIDERR: queue not found: " + name, 1);
		}
		holder.value = items.get(item - 1);
	}

	public void delete() {
		queues.remove(name);
	}
}
