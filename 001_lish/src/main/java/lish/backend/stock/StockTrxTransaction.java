/*
 * Records one stock movement and keeps the per-place stock quantities in step with it. The caller
 * fills the public fields. execute copies them into a new StockTrx and resolves or stores the
 * charge first, so that the movement and the quantities share its id. It then validates, inserts
 * the movement and only after that books the from side as a subtraction and the to side as an
 * addition. An invalid movement throws before the movement is inserted, but a new charge may
 * already have been stored by then.
 */
package lish.backend.stock;

import java.math.BigDecimal;
import java.util.List;

import lish.model.article.Article;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.RelocationPosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrx;
import lish.model.stock.StockTrxType;

import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Bucht eine Lagerbewegung: speichert die StockTrx und führt die StockQty der betroffenen
 * Lagerplätze nach (von-Seite abziehen, nach-Seite zuzählen).
 */
public class StockTrxTransaction implements Transaction<StockTrx> {
	private static final long serialVersionUID = 1L;

	public StockTrxType type;
	public String text;

	public Article.ArticleRef fromArticle;
	public BigDecimal fromQty;
	public Stock.StockRef fromStock;

	public ArticleCharge articleCharge;

	public Article.ArticleRef toArticle;
	public BigDecimal toQty;
	public Stock.StockRef toStock;

	@Comment("Je nach type die Position, auf die sich die Bewegung bezieht")
	public DeliveryPosition deliveryPosition;
	public IntakePosition intakePosition;
	public RelocationPosition relocationPosition;
	public PurchasePosition purchasePosition;
	public SalePosition salePosition;

	@Comment("Projekt (Verkauf), auf das ein Verbrauch gebucht wird")
	public Sale project;

	@Override
	public StockTrx execute() {
		StockTrx stockTrx = new StockTrx();
		stockTrx.type = type;
		stockTrx.text = text;
		// The project number is used as the text only when no text was given.
		if (project != null && StringUtils.isEmpty(stockTrx.text)) {
			stockTrx.text = project.number;
		}
		stockTrx.fromArticle = fromArticle;
		stockTrx.fromQty = fromQty;
		stockTrx.fromStock = fromStock;
		stockTrx.toArticle = toArticle;
		stockTrx.toQty = toQty;
		stockTrx.toStock = toStock;
		stockTrx.articleCharge = saveCharge();
		// Only one position id is kept; getDocumentPositionId decides which one wins when several
		// are set.
		stockTrx.documentPosition = getDocumentPositionId();

		List<ValidationMessage> messages = stockTrx.validate();
		if (messages != null && !messages.isEmpty()) {
			throw new IllegalArgumentException("Ungültige Lagerbewegung " + type + ": " + messages.get(0).getFormattedText());
		}

		stockTrx.id = (Long) insert(stockTrx);

		// A side is booked only when the type has that side and the movement marks its stock as
		// relevant. Moving 3 takes 3 off the from place and adds 3 to the to place.
		if (type.hasFrom() && stockTrx.fromStockRelevant) {
			book(fromArticle, fromStock, stockTrx.articleCharge, fromQty.negate());
		}
		if (type.hasTo() && stockTrx.toStockRelevant) {
			book(toArticle, toStock, stockTrx.articleCharge, toQty);
		}
		return stockTrx;
	}

	/**
	 * Takes the first position that is set, in the order delivery, intake, relocation, purchase,
	 * sale; with none set the movement has no document position.
	 */
	private Long getDocumentPositionId() {
		if (deliveryPosition != null) return deliveryPosition.id;
		if (intakePosition != null) return intakePosition.id;
		if (relocationPosition != null) return relocationPosition.id;
		if (purchasePosition != null) return purchasePosition.id;
		if (salePosition != null) return salePosition.id;
		return null;
	}

	/**
	 * A new charge (without id) is stored once here, so that the transaction and the stock
	 * quantity refer to the same row. An existing charge with the same serial number or the same
	 * charge of the article is reused.
	 */
	private ArticleCharge saveCharge() {
		if (articleCharge == null || articleCharge.id != null) {
			return articleCharge;
		}
		if (articleCharge.article == null) {
			// A charge without an article takes the target article, and falls back to the source
			// article when there is no target.
			articleCharge.article = toArticle != null ? toArticle : fromArticle;
		}
		ArticleCharge existing;
		// A serial number identifies a charge on its own; without one, the article and the charge
		// value together form the key.
		if (articleCharge.serialNumber != null) {
			existing = findFirst(By.field(ArticleCharge.$.serialNumber, articleCharge.serialNumber));
		} else {
			existing = findFirst(By.field(ArticleCharge.$.article, articleCharge.article).and(By.field(ArticleCharge.$.charge, articleCharge.charge)));
		}
		if (existing != null) {
			articleCharge.id = existing.id;
		} else {
			articleCharge.id = (Long) insert(articleCharge);
		}
		return articleCharge;
	}

	private ArticleCharge findFirst(Criteria criteria) {
		// limit(1) lets the repository stop at the first match; an empty result gives null.
		List<ArticleCharge> charges = find(ArticleCharge.class, criteria.limit(1));
		return charges.isEmpty() ? null : charges.get(0);
	}

	/**
	 * One StockQty per place, article and charge. A quantity that drops to zero removes the
	 * row, so that empty places are not offered for selection.
	 */
	private void book(Article.ArticleRef article, Stock.StockRef stock, ArticleCharge charge, BigDecimal qty) {
		List<StockQty> stockQtys = find(StockQty.class, By.field(StockQty.$.stock, stock).and(By.field(StockQty.$.article, article)).and(By.field(StockQty.$.articleCharge, charge)));
		// When no row exists yet, one is inserted with the signed quantity as it is, so taking 2
		// from an empty place leaves a row of -2.
		if (stockQtys.isEmpty()) {
			StockQty stockQty = new StockQty();
			stockQty.stock = stock;
			stockQty.article = article;
			stockQty.articleCharge = charge;
			stockQty.qty = qty;
			insert(stockQty);
		} else {
			StockQty stockQty = stockQtys.get(0);
			stockQty.qty = stockQty.qty.add(qty);
			// signum is used instead of equals, so 0.00 also counts as zero. For example, a row of
			// 5 booked with -5 is deleted, and the same row booked with -3 is updated to 2.
			if (stockQty.qty.signum() == 0) {
				repository().delete(stockQty);
			} else {
				update(stockQty);
			}
		}
	}
}
