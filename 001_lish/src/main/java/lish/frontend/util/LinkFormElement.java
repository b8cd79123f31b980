/*
 * Shows a document's person as clickable text inside a switch component. setValue swaps in a new
 * text built from a PersonLinkAction, or nothing for null. The action opens the person's page, and
 * its route base follows the criteria passed in.
 */
package lish.frontend.util;

import lish.frontend.person.PersonPage;
import lish.model.person.Person;
import lish.model.person.PersonView;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.Frontend.IComponent;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.page.Routing;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.ViewUtils;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.IdUtils;

/**
 * Read-only person of a document shown as a link to the person's page. The criteria of the
 * document (customers or suppliers) chooses the route, so the link opens the page under the
 * matching list.
 */
public class LinkFormElement extends AbstractFormElement<PersonView> {

	private final Criteria criteria;
	/**
	 * The switch component lets each setValue replace the shown link.
	 */
	private final Frontend.SwitchComponent component = Frontend.getInstance().createSwitchComponent();
	private PersonView person;

	public LinkFormElement(PersonView key, Criteria criteria) {
		super(Keys.getProperty(key));
		this.criteria = criteria;
	}

	@Override
	public PersonView getValue() {
		return person;
	}

	@Override
	public void setValue(PersonView person) {
		this.person = person;
		component.show(person != null ? Frontend.getInstance().createText(new PersonLinkAction(person)) : null);
	}

	@Override
	public IComponent getComponent() {
		return component;
	}

	private class PersonLinkAction extends Action implements Routing.Routable {
		private final PersonView person;

		public PersonLinkAction(PersonView person) {
			// The caption is the rendered person.
			super(Rendering.toString(person));
			this.person = person;
		}

		@Override
		public void run() {
			// Opened without a list or type, the page has no wheel steps and routes by the
			// person's role.
			Frontend.show(new PersonPage(ViewUtils.viewed(person)));
		}

		@Override
		public String getRoute() {
			// Compared by identity with Person.CUSTOMER and Person.SUPPLIER; any other criteria
			// gives "person".
			String base = criteria == Person.CUSTOMER ? "customer" : criteria == Person.SUPPLIER ? "supplier" : "person";
			return "/" + base + "/" + IdUtils.getId(person);
		}
	}

}
