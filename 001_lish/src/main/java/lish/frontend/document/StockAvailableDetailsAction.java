/*
 * Dialog showing, for one article, the stock on hand, the quantity reserved by open sales, the
 * quantity ordered through open purchases, and a breakdown per stock. createObject runs
 * StockAvailableDetailsTransaction on the backend to fill a StockAvailableDetails, and the form
 * only displays it. save returns the object unchanged, so nothing is written. On an SQL repository
 * the reserved and ordered sums come from aggregate queries; otherwise positions are loaded and
 * summed in memory.
 */
package lish.frontend.document;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.List;

import lish.model.document.BusinessPosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.model.Keys;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.resources.Resources;

public class StockAvailableDetailsAction extends Editor.SimpleEditor<StockAvailableDetailsAction.StockAvailableDetails> {
	private final BusinessPosition.PositionArticle article;
	
	public StockAvailableDetailsAction(BusinessPosition.PositionArticle article, String qty) {
		super(qty);
		this.article = article;
	}

	
	@Override
	public String getTitle() {
		// The title is looked up in the resources by this class.
		return Resources.getString(StockAvailableDetailsAction.class);
	}
	
	@Override
	protected StockAvailableDetails createObject() {
		return Backend.execute(new StockAvailableDetailsTransaction(article));
	}

	protected Form<StockAvailableDetails> createForm() {
		Form<StockAvailableDetails> form = new Form<>(false, 2);
		form.group("quantities");
		form.line(StockAvailableDetails.$.qty);
		form.line(StockAvailableDetails.$.orderedQty, StockAvailableDetails.$.reservedQty);

		form.group("stocks");
		form.line(new TableFormElement<StockQty>(StockAvailableDetails.$.stockQuantities, 
				List.of(StockQty.$.stock, StockQty.$.qty), List.of(), false));
		
		return form;
	}
	
	@Override
	protected StockAvailableDetails save(StockAvailableDetails object) {
		// Nothing is persisted; the dialog is display only.
		return object;
	}

	/**
	 * Plain holder for the dialog values, filled by the transaction.
	 */
	public static class StockAvailableDetails {
		public final static StockAvailableDetails $ = Keys.of(StockAvailableDetails.class);
		
		public List<StockQty> stockQuantities;
		public BigDecimal qty;
		public BigDecimal reservedQty;
		public BigDecimal orderedQty;
	}
	
	public static class StockAvailableDetailsTransaction implements Transaction<StockAvailableDetails> {
		private static final long serialVersionUID = 1L;
		/**
		 * Only the article id is stored, so the serialized transaction carries just this Integer.
		 */
		private final Integer articleId;
		
		public StockAvailableDetailsTransaction(BusinessPosition.PositionArticle article) {
			this.articleId = article.id;
		}

		@Override
		public StockAvailableDetails execute() {
			StockAvailableDetails details = new StockAvailableDetails();
			
			// Stock on hand is the sum of qty over all StockQty rows of the article.
			details.qty = LisheaneRepository.sum(StockQty.$.qty, By.field(StockQty.$.article.id, articleId));
			
			if (repository() instanceof SqlRepository) {
				SqlRepository sqlRepository = (SqlRepository) repository();
				// Only positions of the article whose sale is open count; the article id is bound
				// as a parameter. SQL SUM over no matching rows yields NULL, unlike the in-memory
				// branch, which starts from zero.
				String query = "SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s WHERE sp." + $(SalePosition.$.sale) + " = s.id AND sp." + $(SalePosition.$.article) + " = ? AND s." + $(Sale.$.status) + " = " + $(Sale.SaleStatus.open);
				details.reservedQty = sqlRepository.execute(BigDecimal.class, query, new Serializable[] { articleId });
				
				// Same aggregation for purchases: only positions of the article in open purchases
				// count.
				query = "SELECT SUM(pp." + $(PurchasePosition.$.qty) + ") FROM " + $(PurchasePosition.class) + " pp, " + $(Purchase.class) + " p WHERE pp." + $(PurchasePosition.$.purchase) + " = p.id AND pp." + $(PurchasePosition.$.article) + " = ? AND p." + $(Purchase.$.status) + " = " + $(Purchase.PurchaseStatus.open);
				details.orderedQty = sqlRepository.execute(BigDecimal.class, query, new Serializable[] { articleId });
			} else {
				List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, articleId));
				// In memory, positions of open sales are kept and null quantities skipped; open
				// sales with 2 and 3 plus a closed sale with 4 give 5.
				details.reservedQty = salePositions.stream().filter(sp -> sp.sale.status == Sale.SaleStatus.open).map(sp -> sp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);
				List<PurchasePosition> purchasePositions = repository().find(PurchasePosition.class, By.field(PurchasePosition.$.article, articleId));
				// Ordered quantity follows the same filter and sum over open purchases.
				details.orderedQty = purchasePositions.stream().filter(p -> p.purchase.status == Purchase.PurchaseStatus.open).map(pp -> pp.qty).filter(q -> q != null).reduce(BigDecimal.ZERO, BigDecimal::add);
			}

			// These rows feed the per-stock table with stock and quantity columns.
			details.stockQuantities = repository().find(StockQty.class, By.field(StockQty.$.article.id, articleId));
			return details;
		}
	}
}
