/*
 * Holds the common-dimension setups of one org and book type, read from gl_comassist as
 * CommonAssist values in query order. get returns empty when no setup row exists, so callers can
 * skip all dimension work. getCommonAssist finds a setup by key and takes the first one when keys
 * repeat.
 */
package kd.fi.gl.comassist.model;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.fi.bd.vo.CommonAssist;

public final class ComAssistTable {

	/**
	 * Four fixed column keys held in an unmodifiable list, because every caller receives the same
	 * instance.
	 */
	private static final List<String> MAX_COMMON_ASSIST_KEYS =
		Collections.unmodifiableList(Arrays.asList("comassist1", "comassist2", "comassist3", "comassist4"));

	private final List<CommonAssist> commonAssists;

	private ComAssistTable(List<CommonAssist> commonAssists) {
		this.commonAssists = commonAssists;
	}

	/** The common-dimension columns of gl_initbalance, in the order of CommonDimensionValue.commonAssists. */
	public static List<String> getMaxCommonAssistKeys() {
		return MAX_COMMON_ASSIST_KEYS;
	}

	public static Optional<ComAssistTable> get(long org, long bookType) {
		List<CommonAssist> assists = new ArrayList<>();
		for (DynamicObject setup : QueryServiceHelper.query("gl_comassist", "key,valuesource,isbalanced,name",
				new QFilter[] {new QFilter("org", QCP.equals, org), new QFilter("booktype", QCP.equals, bookType)})) {
			assists.add(new CommonAssist(setup.getString("key"), setup.getString("valuesource"),
				setup.getBoolean("isbalanced"), setup.getString("name")));
		}
		return assists.isEmpty() ? Optional.empty() : Optional.of(new ComAssistTable(assists));
	}

	public Optional<CommonAssist> getCommonAssist(String key) {
		// This is a linear search, and an unknown key gives an empty Optional.
		return commonAssists.stream().filter(assist -> assist.key.equals(key)).findFirst();
	}

	public List<CommonAssist> getCommonAssists() {
		return commonAssists;
	}
}
