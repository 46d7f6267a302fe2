/*
 * Checks an initialization row's dimension group against the account's required dimension entries
 * and builds one localized message that names every missing dimension.
 */
package kd.fi.gl.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;

public final class AssGrpMustInputValidator {

	private AssGrpMustInputValidator() {
	}

	/** Null when every required dimension of the account has a value in the row's dimension group. */
	public static String validateReciprocalInit(DynamicObject reciprocalInit, DynamicObject account) {
		// The group's value is a JSON map keyed by the dimension's flex field.
		Map<?, ?> values = SerializationUtils.fromJsonString(reciprocalInit.getString("assgrp.value"), Map.class);
		List<String> missing = new ArrayList<>();
		for (DynamicObject item : account.getDynamicObjectCollection("checkitementry")) {
			Object value = values.get(item.getString("asstactitem.flexfield"));
			String text = value == null ? "" : value.toString();
			// An item counts as missing only when it is flagged isrequire and its value is absent,
			// empty, or the id "0".
			if (item.getBoolean("isrequire") && (text.isEmpty() || "0".equals(text))) {
				missing.add(item.getString("asstactitem.name"));
			}
		}
		// The names are joined with "、", so two missing dimensions A and B read "A、B" in one
		// message.
		return missing.isEmpty() ? null : String.format(ResManager.loadKDString("核算维度“%s”为必录项，请填写。",
				"AssGrpMustInputValidator_0", "fi-gl-opplugin"), String.join("、", missing));
	}
}
