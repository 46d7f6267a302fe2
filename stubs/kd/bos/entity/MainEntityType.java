// Stand-in for the platform's entity metadata: the entity name and its references from metadata/entities.properties.
package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.entity.DataStore;

public class MainEntityType {
	private final String name;

	public MainEntityType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public Map<String, String> getProperties() {
		return DataStore.properties(name);
	}
}
