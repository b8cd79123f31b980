package lish.model.article;

import lish.model.person.Person;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.util.StringUtils;

/**
 * Lieferant eines Artikels, so wie ihn die Artikeldaten referenzieren.
 */
public final class ArticleSupplier {

	/**
	 * Only a holder for SupplierView, never instantiated.
	 */
	private ArticleSupplier() {
	}

	public static class SupplierView implements View<Person>, Rendering {
		public static final SupplierView $ = Keys.of(SupplierView.class);

		public Integer id;

		public String name;

		public String firstName;

		public Boolean isCompany;

		@Override
		public CharSequence render() {
			// Persons are shown as "first name name", companies by their name only.
			if (Boolean.TRUE.equals(isCompany) || StringUtils.isEmpty(firstName)) {
				// Either a company or a person without a first name, so the name alone is shown
				// without a leading blank.
				return name;
			} else {
				return firstName + " " + name;
			}
		}
	}
}
