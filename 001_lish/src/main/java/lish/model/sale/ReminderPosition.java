/*
 * Models one reminder line that ties a reminder to one invoice at a dunning level. The line has no
 * article, so the article hooks return false and null.
 */
package lish.model.sale;

import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.finance.DunningLevel;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class ReminderPosition extends DocumentPosition<ReminderPosition, Reminder> implements Validation, Rendering {
	public static final ReminderPosition $ = Keys.of(ReminderPosition.class);

	@NotEmpty
	public Reminder reminder;

	/**
	 * The invoice whose value Reminder.calcValue sums.
	 */
	@NotEmpty
	public Invoice invoice;

	/**
	 * Dunning level of this single invoice, kept per position in addition to the reminder's own
	 * level field.
	 */
	@NotEmpty
	public DunningLevel dunningLevel;

	@Override
	public ReminderPosition getKeys() {
		return $;
	}

	@Override
	public ReminderPosition getPosition() {
		// Called on the key object, this returns a key for the position property; otherwise it
		// returns the position itself.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Reminder getDocument() {
		return reminder;
	}

	@Override
	public void setDocument(Reminder document) {
		this.reminder = document;
	}

	@Override
	public boolean articleNotEmpty() {
		return false;
	}

	@Override
	public BusinessPosition.PositionArticle getArticle() {
		return null;
	}
	
	@Override
	public CharSequence render() {
		return null;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		return null;
	}
}
