package lish.backend.document;

import java.util.List;

import lish.backend.stock.StockTrxTransaction;
import lish.frontend.sale.InvoiceCreator;
import lish.model.admin.Settings;
import lish.model.document.BusinessPosition;
import lish.model.finance.Account;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.model.stock.StockTrxType;

import org.minimalj.model.Selection;
import org.minimalj.util.CloneHelper;

/**
 * Direktverkauf: die Ware geht sofort weg. Speichert den Verkauf abgeschlossen, bucht die
 * lagergeführten Artikel vom Lager ab und erstellt die Rechnung, die bei Barzahlung gleich als
 * bezahlt auf das gewählte Konto gebucht wird.
 */
public class DirectSaleTransaction extends SaveDocumentTransaction<Sale, SalePosition> {
	private static final long serialVersionUID = 1L;

	private final Account account;
	private final Stock.StockRef stock;

	public DirectSaleTransaction(Sale sale, Account account) {
		// Works on a clone, so the sale in the editor is left as it was.
		super(CloneHelper.clone(sale));
		this.account = account;
		// Without a delivery stock place, goods are taken from the root stock.
		this.stock = sale.delivery != null && sale.delivery.fromStock != null ? sale.delivery.fromStock : Settings.get().rootStock;
	}

	@Override
	protected void preProcess(Sale sale) {
		// Empty positions are removed before saving, so they are neither stored nor booked.
		sale.removeEmptyPositions();
		sale.status = Sale.SaleStatus.closed;
		super.preProcess(sale);
	}

	@Override
	protected Sale postProcess(Sale sale, Object id) {
		List<SalePosition> positions = sale.positions;
		for (int i = 0; i < positions.size(); i++) {
			SalePosition position = positions.get(i);
			// A bundle is followed by its parts, and only the parts are taken from stock.
			boolean bundle = i + 1 < positions.size() && positions.get(i + 1).type == BusinessPosition.PositionType.articlePart;
			// Free-text positions and articles that are not stockable are never booked.
			if (position.article == null || bundle || !position.article.articleBase.stockable()) {
				continue;
			}
			// The stock place and charge chosen in the editor are transient, so they come from the
			// submitted sale, whose positions are stored in the same order.
			StockQtySelection selection = i < dbo.positions.size() ? dbo.positions.get(i).stockQtySelection : null;
			StockQty selected = selection != null ? selection.selectedValue : null;

			StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
			stockTrxTransaction.type = StockTrxType.sale;
			stockTrxTransaction.fromArticle = position.article;
			stockTrxTransaction.fromQty = position.qty;
			stockTrxTransaction.fromStock = selected != null ? selected.stock : stock;
			stockTrxTransaction.articleCharge = selected != null ? selected.articleCharge : null;
			stockTrxTransaction.salePosition = position;
			stockTrxTransaction.execute();
		}

		// Without a payment type, no invoice is created.
		if (sale.paymentType != null) {
			// The reloaded sale lacks these editor-only values.
			sale.account = new Selection<>(account);
			sale.discount = dbo.discount;
			new InvoiceCreator.InvoiceCreatorTransaction(sale).execute();
		}
		// The reread sale is returned, so it includes the changes made by the stock and invoice
		// transactions.
		return read(Sale.class, sale.id);
	}
}
