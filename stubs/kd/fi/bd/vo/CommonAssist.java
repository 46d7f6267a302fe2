// Stand-in for the base-data module's common-dimension setting of a book.
package kd.fi.bd.vo;

import kd.bos.dataentity.entity.LocaleString;

public class CommonAssist {
	public final String key;
	public final String valueSource;
	public final boolean isBalanced;
	private final String name;

	public CommonAssist(String key, String valueSource, boolean isBalanced, String name) {
		this.key = key;
		this.valueSource = valueSource;
		this.isBalanced = isBalanced;
		this.name = name;
	}

	public LocaleString getLocaleName() {
		return new LocaleString(name);
	}
}
