/*
 * Displays a list as one text per item, followed by one text per action, stacked in a vertical
 * group inside a switch component. Each setValue keeps the list and rebuilds the whole display, so
 * subclasses change the output only through render and getActions.
 */
package lish.frontend.util;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.model.Rendering;

/**
 * Shows a list one item a line, followed by the actions of the element. The list itself is not
 * edited here.
 */
public class ReadOnlyListFormElement<T> extends AbstractFormElement<List<T>> {

	/**
	 * getComponent always returns this same object; setValue only swaps what it shows.
	 */
	private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private List<T> list;

	public ReadOnlyListFormElement(List<T> key) {
		super(key);
		height(1, 3);
	}

	@Override
	public List<T> getValue() {
		return list;
	}

	@Override
	public void setValue(List<T> list) {
		this.list = list;
		List<IComponent> components = new ArrayList<>();
		// A null list shows only the actions.
		if (list != null) {
			for (T item : list) {
				components.add(render(item));
			}
		}
		for (Action action : getActions()) {
			components.add(Frontend.getInstance().createText(action));
		}
		// The array from toArray keeps the item texts first and the action texts after them.
		component.show(Frontend.getInstance().createVerticalGroup(components.toArray(new IComponent[0])));
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	protected IComponent render(T item) {
		return Frontend.getInstance().createText(Rendering.toString(item));
	}

	/**
	 * Empty by default, so the element then shows just the items.
	 */
	protected List<Action> getActions() {
		return List.of();
	}

}
