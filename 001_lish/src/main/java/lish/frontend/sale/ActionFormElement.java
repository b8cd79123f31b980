package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.model.properties.Property;
import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.util.ChangeListener;

/**
 * Form element that runs an action, with its own caption (for example as cell of a table row).
 * Unlike ActionsFormElement the action is fixed and the caption is shown. With link the action
 * is styled as link, otherwise it looks like the texts beside it.
 */
public class ActionFormElement implements FormElement<Void> {

	private final Frontend.IComponent component;
	private final String caption;
	private final String description;

	public ActionFormElement(Action action) {
		this(action, null, true);
	}

	public ActionFormElement(Action action, String caption, boolean link) {
		this.component = Frontend.getInstance().createText(action);
		if (link) {
			LisheaneFrontend.setCssClass(component, "formElementActionLink");
		}
		this.caption = caption;
		this.description = action.getDescription();
	}

	@Override
	public void setValue(Void object) {}

	@Override
	public Void getValue() {
		return null;
	}

	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {}

	@Override
	public Frontend.IComponent getComponent() {
		return component;
	}

	@Override
	public Property getProperty() {
		// A fresh placeholder each call: the form registers elements by property, and several
		// action cells may stand in one form.
		return new DummyProperty();
	}

	@Override
	public FormElementConstraint getConstraint() {
		return null;
	}

	@Override
	public String getCaption() {
		return caption;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public boolean canBeEmpty() {
		return false;
	}

	private static class DummyProperty extends VirtualProperty {

		@Override
		public String getName() {
			return "";
		}

		@Override
		public Class<?> getClazz() {
			return Object.class;
		}

		@Override
		public Object getValue(Object object) {
			return null;
		}

		@Override
		public void setValue(Object object, Object value) {}

	}

}
