/*
 * Models an offer line that also holds a VAT value and an optional flag, false by default. It
 * derives its revenue account from the article instead of storing one.
 */
package lish.model.sale;

import java.math.BigDecimal;

import lish.model.document.BusinessPosition;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.NotEmpty;

public class OfferPosition extends BusinessPosition<OfferPosition, Offer> {
	public static final OfferPosition $ = Keys.of(OfferPosition.class);

	@NotEmpty
	public Offer offer;

	public BigDecimal vatValue;

	public Boolean optional = Boolean.FALSE;

	@Override
	public OfferPosition getKeys() {
		return $;
	}

	@Override
	public OfferPosition getPosition() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Offer getDocument() {
		return this.offer;
	}

	@Override
	public void setDocument(Offer document) {
		this.offer = document;
	}

	@Override
	public Account getAccount() {
		// The revenue account comes from the article when there is one; positions without an
		// article book to the service revenue account.
		if (article != null) {
			return article.articleBase.accountRevenue;
		} else {
			return Account.get().revenueService;
		}
	}

}
