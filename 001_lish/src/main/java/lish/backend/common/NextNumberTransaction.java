package lish.backend.common;

import lish.model.common.Numbering;

import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;

/**
 * Hands out the next number of a number type: its prefix followed by its next number, which is
 * counted up.
 */
public record NextNumberTransaction(Numbering.NumberType numberType) implements Transaction<String> {

	@Override
	public String execute() {
		// A Numbering row for the type must exist; get(0) fails otherwise.
		Numbering numbering = find(Numbering.class, By.field(Numbering.$.type, numberType)).get(0);
		int number = numbering.nextNumber;
		numbering.nextNumber = number + 1;
		update(numbering);
		// For example, prefix "A" with nextNumber 1000 returns "A1000" and stores 1001.
		return numbering.prefix + number;
	}
}
