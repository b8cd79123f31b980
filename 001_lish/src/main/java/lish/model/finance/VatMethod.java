/*
 * Records which VAT accounting method applies from a start date, optionally limited to one
 * department, with a rate for the net and flat tax rate methods. get resolves the declaration in
 * force for a date and department from the cached code list, defaulting to a fresh instance of
 * type none. hasVat uses get to decide whether a business document carries VAT. validate checks
 * the rate only when the type uses one, and render formats type, rate and validity period.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.frontend.document.Calculation;
import lish.model.admin.Department;
import lish.model.common.DboBase;
import lish.model.document.BusinessDocument;
import lish.model.purchase.Bill;
import lish.model.purchase.Purchase;

import org.jetbrains.annotations.NotNull;
import org.minimalj.model.Code;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.InvalidValues;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.Codes;
import org.minimalj.util.DateUtils;
import org.minimalj.util.EqualsHelper;

public class VatMethod extends DboBase implements Code, Validation, Rendering {
	public static final VatMethod $ = Keys.of(VatMethod.class);
	
	public enum VatMethodType {
		none, effectiveReporting, netTaxRate, flatTaxRate
	}
	
	public Integer id;

	@NotEmpty
	public VatMethodType vatMethodType;
	
	public LocalDate from;
	
	/**
	 * Transient and not set in this class; render switches between "seit" and "bis" wording on it.
	 */
	public transient LocalDate to;
	
	public Department department;
	
	@Enabled("isRateEnabled")
	@Decimal(value = 2, minDecimals = 1)
	public BigDecimal rate;

	public boolean isRateEnabled() {
		return vatMethodType == VatMethodType.netTaxRate || vatMethodType == VatMethodType.flatTaxRate;
	}
	
	/**
	 * Sorts by from ascending with null first, then keeps the last declaration that has started by
	 * the date and matches the department, so the latest start wins. A null department argument,
	 * or a declaration without department, matches any department. With declarations from null
	 * (effectiveReporting) and from 1.1.2025 (netTaxRate), 1.6.2025 gives netTaxRate and 1.6.2024
	 * gives effectiveReporting.
	 */
	@NotNull
	public static VatMethod get(LocalDate date, Department department) {
		VatMethod result = new VatMethod();
		result.vatMethodType = VatMethodType.none;
		List<VatMethod> list = new ArrayList<>(Codes.get(VatMethod.class));
		// declarations without start date apply from the beginning
		list.sort(Comparator.comparing(d -> d.from, Comparator.nullsFirst(Comparator.<LocalDate>naturalOrder())));
		for (VatMethod vatMethodDeclaration : list) {
			if ((vatMethodDeclaration.from == null || vatMethodDeclaration.from.compareTo(date) <= 0)) {
				if (department == null || vatMethodDeclaration.department == null || EqualsHelper.equalsById(vatMethodDeclaration.department, department)) {
					result = vatMethodDeclaration;
				}
			}
		}
		return result;
	}

	/**
	 * A missing or invalid date means no VAT. For Bill and Purchase only effectiveReporting
	 * counts; other documents have VAT under any type except none.
	 */
	public static boolean hasVat(BusinessDocument<?, ?> document) {
		if (document.date == null || InvalidValues.isInvalid(document.date)) {
			return false;
		}
		VatMethod vatMethod = VatMethod.get(document.date, document.department);
		if (document instanceof Bill || document instanceof Purchase) {
			return vatMethod.vatMethodType == VatMethodType.effectiveReporting;
		} else {
			return vatMethod.vatMethodType != VatMethodType.none;
		}
	}
	
	/**
	 * Only the netTaxRate and flatTaxRate types are checked: the rate is required and must satisfy
	 * 0 < rate < 100. The method returns null rather than an empty list when nothing is wrong.
	 */
	@Override
	public List<ValidationMessage> validate() {
		if (isRateEnabled()) {
			if (EmptyObjects.isEmpty(rate)) {
				return List.of(Validation.createEmptyValidationMessage($.rate));
			}
			if (rate.signum() <= 0 || rate.compareTo(Calculation.HUNDRED) >= 0) {
				return List.of(Validation.createInvalidValidationMessage($.rate));
			}
		}
		return null;
	}
	
	/**
	 * The type's text, then ": rate%" when a rate is set, then in parentheses "seit" with from
	 * when to is unset, or from followed by " bis " and to.
	 */
	@Override
	public CharSequence render() {
		StringBuilder s = new StringBuilder();
		s.append(EnumUtils.getText(vatMethodType));
		if (!EmptyObjects.isEmpty(rate)) {
			s.append(": ").append(Rendering.render(rate, Keys.getProperty($.rate))).append("%");
		}
		s.append("  (");
		if (to == null) { 
			s.append("seit ");
		}
		s.append(DateUtils.format(from));
		if (to != null) {
			s.append(" bis ").append(DateUtils.format(to));
		}
		s.append(")");
		return s;
	}

}
