package lish.frontend.sale;

import lish.frontend.util.LisheaneFrontend;

import org.minimalj.frontend.action.Action;

/**
 * Form element that runs an action, with its own caption (for example as cell of a table row).
 * Unlike ActionsFormElement the action is fixed and the caption is shown. With link the action
 * is styled as link, otherwise it looks like the texts beside it.
 */
public class ActionFormElement extends org.minimalj.frontend.form.element.ActionFormElement {

	public ActionFormElement(Action action) {
		// No caption of its own, styled as a link.
		this(action, null, true);
	}

	public ActionFormElement(Action action, String caption, boolean link) {
		super(action, caption, link);
		if (link) {
			// The extra CSS class is set only for links.
			LisheaneFrontend.setCssClass(component, "formElementActionLink");
		}
	}
}
