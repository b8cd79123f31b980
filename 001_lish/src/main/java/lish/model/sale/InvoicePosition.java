/*
 * Models one invoice line that stores its computed value and its revenue account. The account is
 * taken from a copied position or from the article. It falls back to an unspecified revenue
 * account when nothing set it, and it is shown and required only where the checks below say so.
 */
package lish.model.sale;

import java.math.BigDecimal;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.document.DocumentRef;
import lish.model.finance.Account;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class InvoicePosition extends BusinessPosition<InvoicePosition, Invoice> {
	public static final InvoicePosition $ = Keys.of(InvoicePosition.class);

	@NotEmpty
	public Invoice invoice;

	@Decimal(2)
	@NotEmpty(zeroAllowed = true)
	@Comment("Bei der Rechnungsposition wird der Wert der sich aus qty, price etc ergibt auch noch in berechneter Form "
			+ "gespeichert. Damit wird sichergestellt dass Preisänderungen nicht vergangene Rechnungen ändern")
	public BigDecimal value = BigDecimal.ZERO;

	@Comment("Wenn die Position eine bereits gestellte Rechung repräsentiert, also vom Typ invoice ist")
	public DocumentRef.InvoiceRef previousInvoice;
	
	public boolean accountVisible() {
		// The account field is shown only when the invoice exists and has accountByPosition set.
		return invoice != null && invoice.accountByPosition;
	}
	
	@Visible("accountVisible")
	public Account account;
	
	@Decimal(value=3, minDecimals=0)
	public transient BigDecimal qtyInvoiced;
	
	public transient SalePosition salePosition;
	
	@Override
	public InvoicePosition getKeys() {
		return $;
	}

	@Override
	public InvoicePosition getPosition() {
		// Called on the key object, this returns a key for the position property instead of a
		// value.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "position");
		} else {
			return this;
		}
	}

	@Override
	public Invoice getDocument() {
		return invoice;
	}

	@Override
	public void setDocument(Invoice document) {
		this.invoice = document;
		// Only a missing account gets the default, so an account set earlier by copy or setArticle
		// is kept.
		if (this.account == null) {
			account = Account.get().revenueUnspecified;
		}
	}

	@Override
	public void copy(BusinessPosition<?, ?> position) {
		super.copy(position);
		// Precedence: the account of another invoice position, then the account of a sale
		// position, then the revenue account of the article.
		if (position instanceof InvoicePosition invoicePosition) {
			this.account = invoicePosition.account;
		} else if (position instanceof SalePosition salePosition) {
			this.account = salePosition.account;
		} else if (position.article != null) {
			this.account = article.articleBase.accountRevenue;
		}
	}
	
	@Override
	public boolean articleNotEmpty() {
		return false;
	}

	@Override
	public void setArticle(PositionArticle article, BigDecimal qty) {
		super.setArticle(article, qty);
		// A null article keeps the current account.
		if (article != null) {
			this.account = article.articleBase.accountRevenue;
		}
	}
	
	public String getQtyDeliveryUnit() {
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "qtyDeliveryUnit");
		} else {
			// Builds the delivered quantity, formatted per the qtyDelivered property. When both
			// the article and its unit exist, a space and the rendered unit follow.
			StringBuilder s = new StringBuilder();
			s.append(Rendering.render(qtyDelivered, Keys.getProperty(getKeys().qtyDelivered)));
			if (article != null && article.articleBase.articleUnit != null) {
				s.append(" ").append(article.articleBase.articleUnit.render());
			}
			return s.toString();
		}
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = super.validate();
		
		// Only article positions must have an account; other position types pass without one.
		if (type == PositionType.article) {
			Validation.validateNotEmpty(this, messages, $.account);
		}
		
		return messages;
	}

	@Override
	public Account getAccount() {
		return account;
	}
}
