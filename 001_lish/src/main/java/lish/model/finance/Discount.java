/*
 * Holds a payment-term discount code (Skonto) with up to two tiers, each a number of days and a
 * percentage, plus a mandatory free text. createName builds a German label from the tiers,
 * validate enforces the ordering and ranges of the tiers, and the text getters expose full or
 * shortened text. getPresetDiscount returns the active preset from the cached code list, or runs a
 * backend transaction that looks one up in the repository or inserts a new "Netto" preset.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.frontend.document.Calculation;
import lish.model.common.Code;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.Codes;

@Comment("Skonto")
public class Discount extends Code implements Validation {
	public static final Discount $ = Keys.of(Discount.class);

	public Integer id;
	
	public Integer discount1Days;
	
	public Integer discount2Days;
	
	@Size(3)
	@Decimal(1)
	public BigDecimal discount1;
	
	@Size(3)
	@Decimal(1)
	public BigDecimal discount2;

	@Size(400)
	@NotEmpty
	public String text;

	@NotEmpty
	public Boolean preset = Boolean.FALSE;
	
	/**
	 * Returns text unchanged; on the key object it returns a descriptor depending on text.
	 */
	public String getTextWithoutCaption() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "textWithoutCaption", $.text);
		} else {
			return text;
		}
	}
	
	/**
	 * Texts over 100 characters are cut to their first 100 plus "...", so a 150-character text
	 * becomes 103 characters; null and short texts pass through.
	 */
	public String getDisplayText() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "displayText", $.text);
		} else {
			if (text != null && text.length() > 100) {
				return text.substring(0, 100) + "...";
			} else {
				return text;
			}
		}
	}

	public String createName() {
		if (discount1Days == null) {
			return "Netto";
		} else {
			String s = "Innerhalb " + discount1Days + getDaysWord(discount1Days) + Rendering.render(discount1, Keys.getProperty($.discount1)) + "%";
			if (discount2Days != null) {
				s += ", innerhalb " + discount2Days + getDaysWord(discount2Days) 
					+ Rendering.render(discount2, Keys.getProperty($.discount2)) + "%";
			}
			return s;
		}
	}

	/**
	 * Singular only for exactly 1; null and all other values give the plural. Both words carry
	 * spaces on each side.
	 */
	private String getDaysWord(Integer value) {
		if (value != null && value == 1) {
			return " Tag ";
		} else {
			return " Tagen ";
		}
	}
	
	@Override
	public List<ValidationMessage> validate() {
		ArrayList<ValidationMessage> messages = new ArrayList<>();
		// Days must be at least 1, and the second tier's days must exceed the first's: 10 and 30
		// pass, while 30 and 10 flag discount2Days.
		if (discount1Days != null && discount1Days < 1) {
			messages.add(Validation.createInvalidValidationMessage($.discount1Days));
		}
		if (discount2Days != null && (discount2Days < 1 || (discount1Days != null && discount1Days >= discount2Days))) {
			messages.add(Validation.createInvalidValidationMessage($.discount2Days));
		}
		// A second discount requires the first discount and its days. Each given discount must be
		// in the range 0 <= value < 100.
		if (!EmptyObjects.isEmpty(discount2)) {
			Validation.validateNotEmpty(this, messages, $.discount2Days, $.discount1);
			if (discount2.compareTo(Calculation.HUNDRED) >= 0 || discount2.signum() < 0) {
				messages.add(Validation.createInvalidValidationMessage($.discount2));
			}
		}
		if (!EmptyObjects.isEmpty(discount1)) {
			Validation.validateNotEmpty(this, messages, $.discount1Days);
			if (discount1.compareTo(Calculation.HUNDRED) >= 0 || discount1.signum() < 0) {
				messages.add(Validation.createInvalidValidationMessage($.discount1));
			}
		}
		return messages;
	}

	/**
	 * Tries the cached list first. The fallback transaction queries the repository again for an
	 * active preset and only inserts a new one when none is found.
	 */
	public static Discount getPresetDiscount() {
		Optional<Discount> presetDiscount = Codes.get(Discount.class).stream().filter(d -> Boolean.TRUE.equals(d.preset) && d.isActive()).findFirst();
		return presetDiscount.orElseGet(() -> Backend.execute(new CreatePresetDiscountTransaction(), true));
	}
	
	public static class CreatePresetDiscountTransaction implements Transaction<Discount> {
		private static final long serialVersionUID = 1L;
	
		@Override
		public Discount execute() {
			List<Discount> existingDiscounts = repository().find(Discount.class, By.field(Discount.$.active, true).and(By.field(Discount.$.preset, true)));
			if (!existingDiscounts.isEmpty()) {
				return existingDiscounts.get(0);
			} else {
				Discount discount = createNoDiscount();
				// insert returns the new key, which is stored so that the returned object carries
				// its id.
				discount.id = (Integer) repository().insert(discount);
				return discount;
			}
		}
	
		/**
		 * A zero first discount with no days, and name "Netto", matching what createName returns
		 * when discount1Days is null.
		 */
		private static Discount createNoDiscount() {
			Discount discount = new Discount();
			discount.discount1 = BigDecimal.ZERO;
			discount.name = "Netto";
			discount.text = "Zahlbar rein netto";
			discount.preset = true;
			return discount;
		}
	}

}
