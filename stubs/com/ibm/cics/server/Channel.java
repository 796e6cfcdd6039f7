// Stand-in for CICS's JCICS class, so the program runs outside CICS: a named channel holding named containers.
package com.ibm.cics.server;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class Channel {

	private final String name;
	private final Map<String, Container> containers = new LinkedHashMap<>();

	public Channel(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** As CICS, CONTAINERERR when the channel already holds a container of that name. */
	public Container createContainer(String containerName) throws CicsConditionException {
		if (containers.containsKey(containerName)) {
			throw new CicsConditionException("CONTAINERERR: container already exists: " + containerName, 0);
		}
		Container container = new Container();
		containers.put(containerName, container);
		return container;
	}

	/** As CICS, CONTAINERERR when the channel holds no container of that name. */
	public Container getContainer(String containerName) throws CicsConditionException {
		Container container = containers.get(containerName);
		if (container == null) {
			throw new CicsConditionException("CONTAINERERR: container not found: " + containerName, 10);
		}
		return container;
	}

	/** Host side, for the launcher: the names of the containers, in the order they were created. */
	public Set<String> getContainerNames() {
		return containers.keySet();
	}
}
