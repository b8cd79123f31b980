package lish;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.frontend.impl.json.JsonWriter;

/**
 * Talks to the web application's page manager with the same JSON requests the browser sends:
 * fields are found by their caption, actions by their text, tables by their position.
 */
public class WebClient {

	private final JsonPageManager session = new JsonPageManager();
	// caption, name or text of every component seen so far; the newest wins
	private final Map<String, String> ids = new LinkedHashMap<>();
	private final List<String> tables = new ArrayList<>();
	private String output;
	private String message, error;

	public WebClient() {
		if (!(Frontend.isAvailable() && Frontend.getInstance() instanceof JsonFrontend)) {
			Frontend.setInstance(new JsonFrontend());
		}
		send(Map.of("pageIds", List.of()));
	}

	@SuppressWarnings("unchecked")
	public WebClient send(Map<String, Object> input) {
		output = session.handle(new JsonWriter().write(input));
		Map<String, Object> result = (Map<String, Object>) JsonReader.read(output);
		for (long retry = 1; result.containsKey("wait"); retry++) {
			output = session.handle(new JsonWriter().write(Map.of("retry", retry)));
			result = (Map<String, Object>) JsonReader.read(output);
		}
		message = (String) result.get("message");
		error = (String) result.get("error");
		collect(result);
		return this;
	}

	private void collect(Object object) {
		if (object instanceof Map<?, ?> map) {
			if (map.get("id") instanceof String id) {
				if ("Table".equals(map.get("type"))) {
					tables.add(id);
				}
				for (String key : List.of("caption", "name", "text")) {
					if (map.get(key) instanceof String caption) {
						// a lookup field takes its input in the text field inside
						ids.put(caption, map.get("component") instanceof Map<?, ?> lookup && "Lookup".equals(lookup.get("type"))
								? (String) ((Map<?, ?>) lookup.get("input")).get("id") : id);
					}
				}
			}
			map.values().forEach(this::collect);
		} else if (object instanceof List<?> list) {
			list.forEach(this::collect);
		}
	}

	private String id(String caption) {
		String id = ids.get(caption);
		if (id == null) {
			throw new AssertionError("'" + caption + "' not found in " + ids.keySet());
		}
		return id;
	}

	public WebClient open(String path) {
		return send(Map.of("path", path));
	}

	public WebClient set(String caption, Object value) {
		return send(Map.of("changedValue", Map.of(id(caption), value)));
	}

	public WebClient click(String text) {
		return send(Map.of("activatedAction", id(text)));
	}

	/**
	 * Types the search text into the lookup field with this caption and picks the first
	 * suggestion, as the browser does with "loadSuggestions".
	 */
	@SuppressWarnings("unchecked")
	public WebClient lookup(String caption, String searchText) {
		String input = id(caption);
		send(Map.of("loadSuggestions", input, "searchText", searchText));
		List<String> suggestions = (List<String>) ((Map<String, Object>) JsonReader.read(output)).get("suggestions");
		if (suggestions == null || suggestions.isEmpty()) {
			throw new AssertionError("no suggestion for '" + searchText + "' in " + caption);
		}
		return set(caption, suggestions.get(0));
	}

	/**
	 * Runs the action of a row of the table last shown, as a double click does.
	 */
	public WebClient row(int row) {
		return send(Map.of("tableAction", Map.of("table", tables.get(tables.size() - 1), "row", row)));
	}

	/**
	 * Clicks the n-th action of this text in the last answer, where several actions share a text.
	 */
	public WebClient click(String text, int n) {
		return send(Map.of("activatedAction", find(m -> text.equals(m.get("name")) || text.equals(m.get("text"))).get(n).get("id")));
	}

	/**
	 * Chooses an option of the combo box with this caption in the last answer by the option's text.
	 */
	public WebClient choose(String caption, String option) {
		Map<?, ?> comboBox = find(m -> caption.equals(m.get("caption")) && m.get("options") instanceof Map).get(0);
		Object key = ((Map<?, ?>) comboBox.get("options")).entrySet().stream().filter(e -> option.equals(((Map<?, ?>) e.getValue()).get("text"))).findFirst()
				.orElseThrow(() -> new AssertionError("'" + option + "' not in " + comboBox.get("options"))).getKey();
		return send(Map.of("changedValue", Map.of(comboBox.get("id"), key)));
	}

	/**
	 * Selects rows of the table last shown, as a click on a row does.
	 */
	public WebClient select(Integer... rows) {
		return send(Map.of("tableSelection", Map.of("table", tables.get(tables.size() - 1), "rows", List.of(rows))));
	}

	/**
	 * @return the components of the last answer that the condition takes, in their order
	 */
	public List<Map<?, ?>> find(Predicate<Map<?, ?>> condition) {
		List<Map<?, ?>> found = new ArrayList<>();
		find(JsonReader.read(output), condition, found);
		return found;
	}

	private static void find(Object object, Predicate<Map<?, ?>> condition, List<Map<?, ?>> found) {
		if (object instanceof Map<?, ?> map) {
			if (condition.test(map)) {
				found.add(map);
			}
			map.values().forEach(value -> find(value, condition, found));
		} else if (object instanceof List<?> list) {
			list.forEach(value -> find(value, condition, found));
		}
	}

	public WebClient login(String login, String password) {
		// the browser sends a password as a list of characters
		return set("Name", login).set("Passwort", password.chars().mapToObj(c -> String.valueOf((char) c)).toList()).click("Anmelden");
	}

	/**
	 * @return the JSON of the last answer, to look for texts and values in it
	 */
	public String output() {
		return output;
	}

	public String message() {
		return message;
	}

	public String error() {
		return error;
	}
}
