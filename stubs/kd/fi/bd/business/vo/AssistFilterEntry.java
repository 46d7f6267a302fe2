// Stand-in for the base-data module's dimension filter entry: a flex field and its allowed values (empty = any).
package kd.fi.bd.business.vo;

import java.util.Set;

public class AssistFilterEntry {
	private final String flexField;
	private final Set<Object> values;

	public AssistFilterEntry(String flexField, Set<Object> values) {
		this.flexField = flexField;
		this.values = values;
	}

	public String getFlexField() {
		return flexField;
	}

	public Set<Object> getValues() {
		return values;
	}
}
