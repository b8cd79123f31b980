/*
 * Shows one Action as a styled link inside a switch component, so the action can sit in a form
 * line without being bound to any data. setAction can swap the shown action at any time, and null
 * clears it. The value, listener, constraint and caption methods do nothing or return null, and
 * the property is a DummyProperty that holds no value.
 */
package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.frontend.form.element.FormElementConstraint;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.model.properties.Property;
import org.minimalj.model.properties.VirtualProperty;
import org.minimalj.util.ChangeListener;
import org.minimalj.util.StringUtils;

public class ActionsFormElement implements FormElement<Void> {

	/**
	 * A switch component is used so that setAction can replace the shown link after the element
	 * has been placed in a form.
	 */
	public final Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
	
	public ActionsFormElement(Action action) {
		setAction(action);
	}
	
	public void setAction(Action action) {
		if (action != null) {
			var text = Frontend.getInstance().createText(action);
			LisheaneFrontend.setCssClass(text, "formElementActionLink");
			// Hiding the caption and adding the description only happen when the frontend creates
			// JSON components; other frontends get just the CSS class.
			if (text instanceof JsonComponent jsonComponent) {
				jsonComponent.setNoCaption();
				var desc = action.getDescription();
				if (!StringUtils.isEmpty(desc)) {
					jsonComponent.put("description", desc);
				}
			}
			switchComponent.show(text);
		} else {
			switchComponent.show(null);
		}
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
		return switchComponent;
	}

	@Override
	public Property getProperty() {
		// A new instance is returned on each call. It has an empty name, type Object, reads as
		// null and ignores writes.
		return new DummyProperty();
	}

	@Override
	public FormElementConstraint getConstraint() {
		return null;
	}

	@Override
	public String getCaption() {
		return null;
	}

	@Override
	public String getDescription() {
      return null;	    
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
