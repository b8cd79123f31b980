package lish.tango;

import java.lang.reflect.Modifier;
import java.time.temporal.Temporal;
import java.util.Base64;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import org.minimalj.frontend.impl.json.JsonWriter;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.util.IdUtils;

/**
 * Writes entities as JSON: objects as maps of their fields, lists as arrays, enums by name,
 * byte arrays in Base64 and references to other entities by their id.
 */
public class EntityJsonWriter {

	public static String write(Object object, boolean pretty) {
		// The entity is first turned into plain maps, lists, strings and numbers, which is all
		// JsonWriter is given.
		String json = new JsonWriter().write(value(object));
		// JsonWriter escapes line breaks inside strings, so every line break is layout
		return pretty ? json : json.replaceAll("\n *", "");
	}

	private static Object value(Object value) {
		if (value == null || value instanceof CharSequence || value instanceof Number || value instanceof Boolean || value instanceof Character
				|| value instanceof Temporal) {
			return value;
		} else if (value instanceof Enum<?> e) {
			return e.name();
		} else if (value instanceof byte[] bytes) {
			return Base64.getEncoder().encodeToString(bytes);
		} else if (value instanceof char[] chars) {
			return new String(chars);
		} else if (value instanceof Collection<?> collection) {
			// Each element is converted the same way, so a list of entities becomes a list of
			// maps.
			return collection.stream().map(EntityJsonWriter::value).toList();
		} else {
			Map<String, Object> map = new LinkedHashMap<>();
			for (Property property : Properties.getProperties(value.getClass()).values()) {
				// Fields declared transient are left out of the JSON.
				if (isTransient(value.getClass(), property)) {
					continue;
				}
				Object fieldValue = property.getValue(value);
				// A referenced entity is written by its id, the entity itself stands in its own list
				if (fieldValue != null && !(fieldValue instanceof Collection) && IdUtils.hasId(fieldValue.getClass())) {
					// Only the id is written, so entities that refer to each other do not recurse
					// endlessly.
					fieldValue = IdUtils.getId(fieldValue);
				}
				map.put(property.getName(), value(fieldValue));
			}
			return map;
		}
	}

	private static boolean isTransient(Class<?> clazz, Property property) {
		try {
			// getField finds only public fields. A property without such a field, like a method
			// property, counts as not transient.
			return Modifier.isTransient(clazz.getField(property.getName()).getModifiers());
		} catch (NoSuchFieldException e) {
			return false;
		}
	}
}
