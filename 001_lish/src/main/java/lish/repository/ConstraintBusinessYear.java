package lish.repository;

import lish.model.finance.BusinessYear;

/**
 * Adds to the database the rule of the business year that its end lies after its start.
 */
public class ConstraintBusinessYear {

	public ConstraintBusinessYear(LisheaneRepository repository) {
		String table = repository.name(BusinessYear.class);
		String constraintName = "check_" + table + "_period";
		// The name is checked first, so running this at every start adds the constraint only once.
		if (!repository.existsConstraint(constraintName)) {
			// The check is strict, so a year that starts and ends on the same day is refused.
			repository.execute("ALTER TABLE " + table + " ADD CONSTRAINT " + constraintName + " CHECK (" + repository.name(BusinessYear.$.start) + " < " + repository.name(BusinessYear.$.end) + ")");
		}
	}
}
