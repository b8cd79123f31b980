/*
 * Holds a customer or supplier with names, a main address and further named ones, and contact and
 * payment defaults. The CUSTOMER and SUPPLIER criteria select persons by their flags. The static
 * helpers name and firstEmail build the display name and pick the main email. PersonView calls the
 * same helpers, so both render alike.
 */
package lish.model.person;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.model.address.Address;
import lish.model.address.NamedAddress;
import lish.model.article.Tariff;
import lish.model.common.Dbo;
import lish.model.common.Salutation;
import lish.model.common.Title;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.StringUtils;

/**
 * Kunde, Lieferant oder beides; eine Firma oder eine natürliche Person.
 */
public class Person extends Dbo implements Rendering {
	public static final Person $ = Keys.of(Person.class);

	// Documents compare their person criteria by identity with these constants.
	public static final Criteria CUSTOMER = By.field($.isCustomer, Boolean.TRUE);
	/**
	 * Each criterion is built once, because a new By.field with the same content would be a
	 * different object and fail the identity comparison.
	 */
	public static final Criteria SUPPLIER = By.field($.isSupplier, Boolean.TRUE);

	public Integer id;

	@Size(32)
	@Searched
	public String number;

	/**
	 * The three flags default to false, so a new Person already passes NotEmpty.
	 */
	@NotEmpty
	public Boolean isCompany = false;

	@NotEmpty
	public Boolean isCustomer = false;

	@NotEmpty
	public Boolean isSupplier = false;

	public Salutation salutation;

	public Title title;

	@Size(255)
	@Searched
	public String firstName;

	/**
	 * Nachname einer Person oder Name einer Firma.
	 */
	@Size(255)
	@NotEmpty
	@Searched
	public String name;

	/**
	 * Final and created with the person, so it is filled in place.
	 */
	public final Address address = new Address();

	public final List<NamedAddress> addresses = new ArrayList<>();

	/**
	 * Mehrere Adressen durch Komma getrennt, die erste ist die Hauptadresse.
	 */
	@Size(255)
	@Searched
	public String email;

	@Size(64)
	public String phone;

	@Size(3)
	public String currency;

	public Tariff tariff;

	public PaymentType paymentType;

	/**
	 * Null when no term is set; getPaymentInDaysOptional wraps it for callers that supply their
	 * own default.
	 */
	public Integer paymentInDays;

	@Size(1023)
	public String note;

	public enum PaymentType {
		checkout, invoice, prepayment, batch;
	}

	public String getName() {
		return name(isCompany, firstName, name);
	}

	public String getLastName() {
		return name;
	}

	public String getEmail() {
		return firstEmail(email);
	}

	public Optional<Integer> getPaymentInDaysOptional() {
		return Optional.ofNullable(paymentInDays);
	}

	@Override
	public CharSequence render() {
		return getName();
	}

	/**
	 * Firmen haben nur den Namen, bei Personen steht der Vorname davor.
	 */
	static String name(Boolean isCompany, String firstName, String name) {
		// A company gives only its name even when a first name is set. A null isCompany counts as
		// a person. With firstName "A" and name "B" the result is "A B".
		if (Boolean.TRUE.equals(isCompany) || StringUtils.isEmpty(firstName)) {
			return name;
		} else if (StringUtils.isEmpty(name)) {
			return firstName;
		} else {
			return firstName + " " + name;
		}
	}

	static String firstEmail(String emails) {
		// Both null and empty input give null.
		if (StringUtils.isEmpty(emails)) {
			return null;
		}
		// Only the text before the first comma is kept, without surrounding blanks: "x , y" gives
		// "x".
		return emails.split(",")[0].strip();
	}
}
