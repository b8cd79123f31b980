/*
 * One line of a relocation: an article, an optional charge and a quantity moved from one stock to
 * another, linked back to its Relocation. Validation rejects equal source and target stocks and a
 * missing quantity. It also rejects a quantity larger than the amount held by the entry chosen in
 * the transient stock quantity selection.
 */
package lish.model.stock;

import java.util.ArrayList;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.document.DocumentPosition;
import lish.model.sale.StockQtySelection;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.EqualsHelper;

public class RelocationPosition extends DocumentPosition<RelocationPosition, Relocation> implements Validation {

	public static final RelocationPosition $ = Keys.of(RelocationPosition.class);
    
    @NotEmpty
    public Integer pos = 0;

    @NotEmpty
    public BusinessPosition.PositionArticle article;

    @NotEmpty
	public Relocation relocation;

    @NotEmpty
    public Stock.StockRef fromStock;

    @NotEmpty
    public Stock.StockRef toStock;

    public ArticleCharge articleCharge;

    @NotEmpty
    public Boolean unpack = false;
    
    /**
     * Transient, so it is not stored. Validation skips the available-quantity check while it is
     * null or has nothing selected.
     */
    public transient StockQtySelection stockQtySelection;

	@Override
	public RelocationPosition getKeys() {
		return $;
	}

	@Override
	public RelocationPosition getPosition() {
		return this;
	}

	@Override
	public Relocation getDocument() {
		return relocation;
	}

	@Override
	public void setDocument(Relocation relocation) {
		this.relocation = relocation;
	}

	@Override
	public BusinessPosition.PositionArticle getArticle() {
		return article;
	}


	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		// Stocks are compared by id, so two references to the same stock are rejected as the
		// target.
		if (EqualsHelper.equalsById(fromStock, toStock)) {
			messages.add(Validation.createInvalidValidationMessage($.toStock));
		}
		if (EmptyObjects.isEmpty(qty)) {
			messages.add(Validation.createEmptyValidationMessage($.qty));
		}
		
		// If the selected entry holds 4, a qty of 5 produces an invalid qty message, while a qty
		// of 4 passes.
		if (stockQtySelection != null && stockQtySelection.selectedValue != null && qty != null) {
			if (stockQtySelection.selectedValue.qty.compareTo(qty) < 0) {
				messages.add(Validation.createInvalidValidationMessage($.qty));
			}
		}
		return messages;
	}
	
}
