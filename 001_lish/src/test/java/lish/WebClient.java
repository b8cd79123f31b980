package lish;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
						ids.put(caption, id);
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
	 * Runs the action of a row of the table last shown, as a double click does.
	 */
	public WebClient row(int row) {
		return send(Map.of("tableAction", Map.of("table", tables.get(tables.size() - 1), "row", row)));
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
