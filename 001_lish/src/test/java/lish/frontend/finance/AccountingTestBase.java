package lish.frontend.finance;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.WebClient;

import org.minimalj.frontend.impl.json.JsonReader;

/**
 * Dev mode (the Dev user has every role, the recalculation and the reminder list are offered) and
 * what the web client lacks for these pages: actions of the same text, row selection.
 */
public abstract class AccountingTestBase extends LisheaneTest {
	static {
		System.setProperty("MjDevMode", "true");
	}

	protected static WebClient client() {
		return new WebClient().login("Dev", "1234");
	}

	private static void collect(Object object, String text, String type, List<String> ids) {
		if (object instanceof Map<?, ?> map) {
			if (map.get("id") instanceof String id && (text == null ? type.equals(map.get("type"))
					: (text.equals(map.get("name")) || text.equals(map.get("text")) || text.equals(map.get("caption"))))) {
				ids.add(id);
			}
			map.values().forEach(v -> collect(v, text, type, ids));
		} else if (object instanceof List<?> list) {
			list.forEach(v -> collect(v, text, type, ids));
		}
	}

	protected static List<String> ids(String output, String text, String type) {
		List<String> ids = new ArrayList<>();
		collect(JsonReader.read(output), text, type, ids);
		return ids;
	}

	/**
	 * Clicks the n-th action of this text in the last answer (creator and editor share the name).
	 */
	protected static WebClient click(WebClient client, String text, int n) {
		return client.send(Map.of("activatedAction", ids(client.output(), text, null).get(n)));
	}

	/**
	 * Selects rows of the last table of a page shown earlier, as a click on a row does.
	 */
	protected static WebClient select(WebClient client, String page, Integer... rows) {
		List<String> tables = new ArrayList<>();
		collect(JsonReader.read(page), null, "Table", tables);
		return client.send(Map.of("tableSelection", Map.of("table", tables.get(tables.size() - 1), "rows", List.of(rows))));
	}

	/**
	 * Sets a combo box of the form (an earlier answer) by the text of its option.
	 */
	@SuppressWarnings("unchecked")
	protected static WebClient choose(WebClient client, String form, String caption, String text) {
		List<String> combos = new ArrayList<>();
		collectMaps(JsonReader.read(form), caption, combos, text);
		return client.send(Map.of("changedValue", Map.of(combos.get(0), combos.get(1))));
	}

	private static void collectMaps(Object object, String caption, List<String> result, String text) {
		if (object instanceof Map<?, ?> map) {
			if (caption.equals(map.get("caption")) && map.get("options") instanceof Map<?, ?> options) {
				result.add((String) map.get("id"));
				options.forEach((id, option) -> {
					if (text.equals(((Map<?, ?>) option).get("text"))) {
						result.add((String) id);
					}
				});
			}
			map.values().forEach(v -> collectMaps(v, caption, result, text));
		} else if (object instanceof List<?> list) {
			list.forEach(v -> collectMaps(v, caption, result, text));
		}
	}

	/**
	 * Sets the n-th editable text field of the form (an earlier answer); rows of a table have no caption.
	 */
	protected static WebClient setNth(WebClient client, String form, int n, Object value) {
		List<String> fields = new ArrayList<>();
		collectFields(JsonReader.read(form), fields);
		return client.send(Map.of("changedValue", Map.of(fields.get(n), value)));
	}

	private static void collectFields(Object object, List<String> fields) {
		if (object instanceof Map<?, ?> map) {
			if (Boolean.TRUE.equals(map.get("editable")) && "text".equals(map.get("inputType"))) {
				fields.add((String) map.get("id"));
			}
			map.values().forEach(v -> collectFields(v, fields));
		} else if (object instanceof List<?> list) {
			list.forEach(v -> collectFields(v, fields));
		}
	}

	protected static boolean enabled(WebClient client, String text) {
		return enabled(client, text, -1);
	}

	/**
	 * @param n the n-th action of this text in the last answer, -1 for the last
	 */
	protected static boolean enabled(WebClient client, String text, int n) {
		List<Object> flags = new ArrayList<>();
		collectEnabled(JsonReader.read(client.output()), text, flags);
		return Boolean.TRUE.equals(flags.get(n < 0 ? flags.size() - 1 : n));
	}

	private static void collectEnabled(Object object, String text, List<Object> flags) {
		if (object instanceof Map<?, ?> map) {
			if (text.equals(map.get("name")) && map.containsKey("enabled")) {
				flags.add(map.get("enabled"));
			}
			map.values().forEach(v -> collectEnabled(v, text, flags));
		} else if (object instanceof List<?> list) {
			list.forEach(v -> collectEnabled(v, text, flags));
		}
	}

	/**
	 * Clicks the n-th action of this text in a page shown earlier.
	 */
	protected static WebClient click(WebClient client, String page, String text, int n) {
		return client.send(Map.of("activatedAction", ids(page, text, null).get(n)));
	}

	/**
	 * Whether an action of a page shown earlier is enabled after the last answer (a selection).
	 */
	@SuppressWarnings("unchecked")
	protected static boolean enabledAfter(WebClient client, String page, String text) {
		List<String> actionIds = ids(page, text, null);
		String id = actionIds.get(actionIds.size() - 1);
		Map<String, Object> changes = (Map<String, Object>) ((Map<String, Object>) JsonReader.read(client.output())).get("propertyChanges");
		if (changes != null && changes.get(id) instanceof Map<?, ?> change && change.containsKey("enabled")) {
			return Boolean.TRUE.equals(change.get("enabled"));
		}
		List<Object> flags = new ArrayList<>();
		collectEnabled(JsonReader.read(page), text, flags);
		return Boolean.TRUE.equals(flags.get(flags.size() - 1));
	}
}
