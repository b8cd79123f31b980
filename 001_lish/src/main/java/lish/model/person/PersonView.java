/*
 * Lighter copy of a Person's fields for references and lists, read through Minimal-J's View
 * mapping. Its computed getters answer the key object with a method key over the fields they use,
 * so the full name and the salutation-or-company can serve as columns. On real instances they
 * compute the value, reusing Person's name and email helpers.
 */
package lish.model.person;

import java.time.LocalDateTime;

import lish.model.address.Address;
import lish.model.article.Tariff;
import lish.model.common.Salutation;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;

/**
 * The part of a Person that documents reference and the person lookups list.
 */
public class PersonView implements View<Person>, Rendering {
	public static final PersonView $ = Keys.of(PersonView.class);

	public Integer id;

	@Size(32)
	@Width(70)
	public String number;

	public Boolean isCompany;

	public Salutation salutation;

	@Size(255)
	public String firstName;

	@Size(255)
	public String name;

	public final Address address = new Address();

	@Size(255)
	public String email;

	@Size(64)
	public String phone;

	public Tariff tariff;

	public Person.PaymentType paymentType;

	public Integer paymentInDays;

	public LocalDateTime lastUpdate;

	@Width(250)
	public String getName() {
		// The key object answers with a method key, so the full name can be a column.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "name", $.isCompany, $.firstName, $.name);
		}
		return Person.name(isCompany, firstName, name);
	}

	@Width(100)
	public String getSalutationOrCompany() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "salutationOrCompany", $.isCompany, $.salutation);
		}
		// Companies show the fixed word "Firma". For persons, Rendering.toString renders the
		// salutation.
		return Boolean.TRUE.equals(isCompany) ? "Firma" : Rendering.toString(salutation);
	}

	public String getEmail() {
		return Person.firstEmail(email);
	}

	public Integer getPaymentInDays() {
		return paymentInDays;
	}

	@Override
	public CharSequence render() {
		return getName();
	}
}
