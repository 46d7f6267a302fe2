// Stand-in for the platform's operation options: string variables by name.
package kd.bos.dataentity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {
	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public String getVariableValue(String key) {
		return variables.get(key);
	}

	public String getVariableValue(String key, String defaultValue) {
		return variables.getOrDefault(key, defaultValue);
	}

	public boolean containsVariable(String key) {
		return variables.containsKey(key);
	}

	public void setVariableValue(String key, String value) {
		variables.put(key, value);
	}
}
