// Stand-in for the platform's serializer: fastjson for JSON (whole numbers as Long), Java serialization in Base64.
package kd.bos.dataentity.serialization;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

public class SerializationUtils {

	@SuppressWarnings("unchecked")
	public static <T> T fromJsonString(String json, Class<T> type) {
		Object parsed = JSON.parse(json);
		return parsed instanceof Map || parsed instanceof List ? (T) normalize(parsed) : JSON.parseObject(json, type);
	}

	public static String toJsonString(Object value) {
		return JSON.toJSONString(value);
	}

	public static String serializeToBase64(Object value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
			out.writeObject(value);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return Base64.getEncoder().encodeToString(bytes.toByteArray());
	}

	public static Object deSerializeFromBase64(String base64) {
		try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64)))) {
			return in.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static Object normalize(Object value) {
		if (value instanceof Map) {
			Map<Object, Object> map = new LinkedHashMap<>();
			((Map<?, ?>) value).forEach((k, v) -> map.put(k, normalize(v)));
			return map;
		}
		if (value instanceof List) {
			List<Object> list = new ArrayList<>();
			((List<?>) value).forEach(v -> list.add(normalize(v)));
			return list;
		}
		return value instanceof Integer || value instanceof java.math.BigInteger ? Long.valueOf(((Number) value).longValue()) : value;
	}
}
