package lish;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonFrontend;
import org.minimalj.frontend.impl.json.JsonPageManager;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.frontend.impl.json.JsonWriter;

/**
 * Talks to the web application's page manager with the same JSON requests the browser sends:
 * fields are found by their caption, actions by their text, tables by their position, each the
 * newest of the components seen so far.
 */
public class WebClient {

	private final JsonPageManager session = new JsonPageManager();
	// every component seen so far by its id, the newest last
	private final Map<String, Map<?, ?>> seen = new LinkedHashMap<>();
	private String output;
	private String message, error;

	public WebClient() {
		// One JsonFrontend is kept for the JVM; any other frontend is replaced by a new one.
		if (!(Frontend.isAvailable() && Frontend.getInstance() instanceof JsonFrontend)) {
			Frontend.setInstance(new JsonFrontend());
		}
		// An empty pageIds request opens the session and gives the first page, where login() finds
		// its fields.
		send(Map.of("pageIds", List.of()));
	}

	@SuppressWarnings("unchecked")
	public WebClient send(Map<String, Object> input) {
		output = session.handle(new JsonWriter().write(input));
		Map<String, Object> result = (Map<String, Object>) JsonReader.read(output);
		// While the backend is busy the answer holds wait. The client asks again with a growing
		// retry count until the real answer comes.
		for (long retry = 1; result.containsKey("wait"); retry++) {
			output = session.handle(new JsonWriter().write(Map.of("retry", retry)));
			result = (Map<String, Object>) JsonReader.read(output);
		}
		message = (String) result.get("message");
		error = (String) result.get("error");
		// Only maps with a string id count as components.
		find(result, map -> map.get("id") instanceof String).forEach(component -> {
			// Removed first, so a component seen again moves to the end, the newest place.
			seen.remove(component.get("id"));
			seen.put((String) component.get("id"), component);
		});
		return this;
	}

	/**
	 * @return the ids of the components seen so far with this caption, name, text or type, the newest last
	 */
	public List<String> ids(String key) {
		// A key may match any of the four attributes. So a caption and a button text with the same
		// word both count.
		return seen.values().stream().filter(c -> Stream.of("caption", "name", "text", "type").anyMatch(k -> key.equals(c.get(k)))).map(c -> (String) c.get("id")).toList();
	}

	/**
	 * @return the id of the newest component seen with this caption, name, text or type
	 */
	public String id(String key) {
		List<String> ids = ids(key);
		if (ids.isEmpty()) {
			throw new AssertionError("'" + key + "' not found");
		}
		// The newest wins, so once a dialog opens, its fields are taken over older ones with the
		// same caption.
		return ids.get(ids.size() - 1);
	}

	public WebClient open(String path) {
		return send(Map.of("path", path));
	}

	public WebClient set(String caption, Object value) {
		return change(input(caption), value);
	}

	// a field in a switch takes its input in the switch's component, a lookup in the text field inside
	private String input(String caption) {
		Map<?, ?> field = seen.get(id(caption));
		if (field.get("component") instanceof Map<?, ?> component) {
			field = component;
		}
		return (String) (field.get("input") instanceof Map<?, ?> input ? input : field).get("id");
	}

	/**
	 * Sets the n-th editable text field of an answer (e.g. a form as it opened), for fields without caption.
	 */
	public WebClient set(String answer, int n, Object value) {
		// Searches only the given answer, not all components seen so far; n counts from 0.
		return change((String) find(answer, m -> Boolean.TRUE.equals(m.get("editable")) && "text".equals(m.get("inputType"))).get(n).get("id"), value);
	}

	public WebClient change(String id, Object value) {
		return send(Map.of("changedValue", Map.of(id, value)));
	}

	public WebClient click(String text) {
		return activate(id(text));
	}

	/**
	 * Clicks the n-th action of this text in the last answer, where several actions share a text.
	 */
	public WebClient click(String text, int n) {
		return click(output, text, n);
	}

	/**
	 * Clicks the n-th action of this text in an answer, e.g. a page shown before a row was selected.
	 */
	public WebClient click(String answer, String text, int n) {
		return activate((String) actions(answer, text).get(n).get("id"));
	}

	private static List<Map<?, ?>> actions(String answer, String text) {
		return find(answer, m -> text.equals(m.get("name")) || text.equals(m.get("text")));
	}

	public WebClient activate(String id) {
		return send(Map.of("activatedAction", id));
	}

	/**
	 * Whether the n-th action of this text in an answer (-1 for the last) is enabled after the changes of the last answer.
	 */
	public boolean enabled(String answer, String text, int n) {
		List<Map<?, ?>> actions = actions(answer, text);
		// A negative n counts from the end: -1 is the last, -2 the one before.
		Map<?, ?> action = actions.get(n < 0 ? actions.size() + n : n);
		Map<?, ?> changes = (Map<?, ?>) ((Map<?, ?>) JsonReader.read(output)).get("propertyChanges");
		// An enabled entry in the last answer's propertyChanges overrides the state the action was
		// first shown with.
		Map<?, ?> state = changes != null && changes.get(action.get("id")) instanceof Map<?, ?> change && change.containsKey("enabled") ? change : action;
		return Boolean.TRUE.equals(state.get("enabled"));
	}

	/**
	 * Chooses an option of the newest combo box with this caption by the option's text.
	 */
	public WebClient choose(String caption, String option) {
		return choose(caption, -1, option);
	}

	/**
	 * Chooses an option of the n-th combo box with this caption seen so far, counted from the newest
	 * if negative (rows of a table share a caption).
	 */
	public WebClient choose(String caption, int n, String option) {
		// the caption may be on a switch around the combo box
		List<Map<?, ?>> comboBoxes = seen.values().stream().filter(c -> caption.equals(c.get("caption")) || caption.equals(c.get("name")))
				.flatMap(c -> find(c, m -> m.get("options") instanceof Map).stream().limit(1)).distinct().toList();
		if (comboBoxes.isEmpty()) {
			throw new AssertionError("no combo box '" + caption + "'");
		}
		Map<?, ?> comboBox = comboBoxes.get(n < 0 ? comboBoxes.size() + n : n);
		// The option's key, not its text, is sent as the new value.
		Object key = ((Map<?, ?>) comboBox.get("options")).entrySet().stream().filter(e -> option.equals(((Map<?, ?>) e.getValue()).get("text"))).findFirst()
				.orElseThrow(() -> new AssertionError("'" + option + "' not in " + comboBox.get("options"))).getKey();
		return change((String) comboBox.get("id"), key);
	}

	/**
	 * Types the search text into the lookup field with this caption and picks the first
	 * suggestion, as the browser does with "loadSuggestions".
	 */
	@SuppressWarnings("unchecked")
	public WebClient lookup(String caption, String searchText) {
		send(Map.of("loadSuggestions", input(caption), "searchText", searchText));
		List<String> suggestions = (List<String>) ((Map<String, Object>) JsonReader.read(output)).get("suggestions");
		if (suggestions == null || suggestions.isEmpty()) {
			throw new AssertionError("no suggestion for '" + searchText + "' in " + caption);
		}
		// The first suggestion becomes the field's value.
		return set(caption, suggestions.get(0));
	}

	/**
	 * Runs the action of a row of the table last shown, as a double click does.
	 */
	public WebClient row(int row) {
		// Table is the component type, so this picks the newest table seen.
		return send(Map.of("tableAction", Map.of("table", id("Table"), "row", row)));
	}

	/**
	 * Selects rows of the table last shown, as a click on a row does.
	 */
	public WebClient select(Integer... rows) {
		return send(Map.of("tableSelection", Map.of("table", id("Table"), "rows", List.of(rows))));
	}

	/**
	 * @return the components of the last answer that the condition takes, in their order
	 */
	public List<Map<?, ?>> find(Predicate<Map<?, ?>> condition) {
		return find(output, condition);
	}

	private static List<Map<?, ?>> find(String answer, Predicate<Map<?, ?>> condition) {
		return find(JsonReader.read(answer), condition);
	}

	private static List<Map<?, ?>> find(Object object, Predicate<Map<?, ?>> condition) {
		List<Map<?, ?>> found = new ArrayList<>();
		find(object, condition, found);
		return found;
	}

	private static void find(Object object, Predicate<Map<?, ?>> condition, List<Map<?, ?>> found) {
		if (object instanceof Map<?, ?> map) {
			if (condition.test(map)) {
				found.add(map);
			}
			// Depth first in the order of the JSON, so results keep the order of the page.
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
