/*
 * Records one stock transaction: an article quantity leaving a storage place, arriving at one, or
 * both. It carries the transaction type, an optional charge, the id of the source document
 * position and change metadata. Validation uses the type to decide which from and to fields must
 * be filled and which must stay empty, and whether article and quantity must match on both sides.
 * getArticle gives the target article when present, otherwise the source article.
 */
package lish.model.stock;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import lish.model.admin.User;
import lish.model.article.Article;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.util.EqualsHelper;

public final class StockTrx implements Validation {

	public static final StockTrx $ = Keys.of(StockTrx.class);
	
	public Long id;
	
	@Width(200)
	@NotEmpty
	public StockTrxType type;
	
	@Size(1023)
	public String text;

	@Width(150)
	public Article.ArticleRef fromArticle;
	
	@Decimal(value = 3, minDecimals = 0)
	@Width(70)
	public BigDecimal fromQty;
	public Stock.StockRef fromStock;
	
	public ArticleCharge articleCharge;
	
	@Width(150)
	@Comment("fromArticle und toArticle dürfen nur bei repacking unterschiedlich sein")
	public Article.ArticleRef toArticle;
	
	@Decimal(value = 3, minDecimals = 0)
	@Width(70)
	public BigDecimal toQty;
	public Stock.StockRef toStock;

	@NotEmpty
	public Boolean fromStockRelevant = true;
	
	@NotEmpty
	public Boolean toStockRelevant = true;
	
	@Comment("Je nach type kann das Intake/Delivery/RelocationPosition sein")
	public Long documentPosition;

	@TechnicalField(TechnicalField.TechnicalFieldType.EDIT_USER)
	public User lastChangeUser;

	@TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
	@Size(8)
	public LocalDateTime createDate;

	@Width(350)
	public Article.ArticleRef getArticle() {
		// On the key object it returns a method key built from toArticle and fromArticle, so the
		// derived article can be used like a field.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "article", $.toArticle, $.fromArticle);
		} else {
			return toArticle != null ? toArticle : fromArticle;
		}
	}
	
	@Override
	public List<ValidationMessage> validate() {
		// Without a type none of the side rules can be applied, and null is returned instead of a
		// message list.
		if (type == null) {
			return null;
		}
		List<ValidationMessage> messages = new ArrayList<>();
		if (type.hasFrom()) {
			if (fromArticle == null) messages.add(Validation.createEmptyValidationMessage($.fromArticle));
			if (fromQty == null) messages.add(Validation.createEmptyValidationMessage($.fromQty));
			if (fromStock == null) messages.add(Validation.createEmptyValidationMessage($.fromStock));
		} else {
			// A type without a source side must leave all three source fields empty. Each filled
			// field gets an invalid message.
			validateForNull(this, messages, $.fromArticle, $.fromQty, $.fromStock);
		}
		if (type.hasTo()) {
			if (toArticle == null) messages.add(Validation.createEmptyValidationMessage($.toArticle));
			if (toQty == null) messages.add(Validation.createEmptyValidationMessage($.toQty));
			if (toStock == null) messages.add(Validation.createEmptyValidationMessage($.toStock));
		} else {
			validateForNull(this, messages, $.toArticle, $.toQty, $.toStock);
		}
		if (fromArticle != null && toArticle != null 
				&& type.sameArticle()
				&& !EqualsHelper.equalsById(fromArticle, toArticle)) {
			// Only reported when the type demands the same article and both articles are set.
			messages.add(Validation.createInvalidValidationMessage($.toArticle));
		}
		// Runs whenever the type demands equal quantities, even if the empty checks above already
		// reported one side.
		if (type.sameQty() && !EqualsHelper.equalsById(fromQty, toQty)) {
			messages.add(Validation.createInvalidValidationMessage($.toQty));
		}
		
		return messages;
	}

	
	/**
	 * Adds an invalid message for each key whose property value on the object is not null. For
	 * example, a fromQty of 5 on a type without a source side adds one message for fromQty.
	 */
	public static void validateForNull(Object object, List<ValidationMessage> messages, Object... keys) {
		for (Object key : keys) {
			Property property = Keys.getProperty(key);
			Object value = property.getValue(object);
			if (value != null) {
				messages.add(Validation.createInvalidValidationMessage(key));
			}
		}
	}

}
