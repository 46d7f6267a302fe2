/*
 * Test helpers that reset the in-memory DataStore from JSON resources, run a named operation with
 * string options, and collect the error messages of the result. A test calls load before run so
 * that it starts from fixture.json plus its own files.
 */
package kd.fi.gl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataStore;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Fixture {

	private Fixture() {
	}

	public static void load(String... resources) {
		DataStore.clear();
		// fixture.json is always loaded first, so the named resources are loaded on top of it.
		DataStore.loadJson(read("fixture.json"));
		for (String resource : resources) {
			DataStore.loadJson(read(resource));
		}
	}

	public static OperationResult run(String entity, String opKey, Object[] pks, String... options) {
		OperateOption option = OperateOption.create();
		for (String kv : options) {
			// Each option is split at its first '=', so "org=100" sets org to "100" and the value
			// may itself contain '='. A string without '=' makes substring throw.
			int i = kv.indexOf('=');
			option.setVariableValue(kv.substring(0, i), kv.substring(i + 1));
		}
		return OperationServiceHelper.executeOperate(opKey, entity, pks, option);
	}

	public static List<String> messages(OperationResult result) {
		return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
	}

	private static String read(String resource) {
		try (InputStream in = Fixture.class.getClassLoader().getResourceAsStream(resource)) {
			// available() is taken as the whole size. A missing resource gives a null stream, and
			// the call fails with a NullPointerException.
			byte[] bytes = new byte[in.available()];
			int n = 0;
			while (n < bytes.length) {
				n += in.read(bytes, n, bytes.length - n);
			}
			return new String(bytes, StandardCharsets.UTF_8);
		} catch (IOException e) {
			// IO failures become unchecked, so callers need no throws clause.
			throw new IllegalStateException(e);
		}
	}
}
