/*
 * Saves a stock relocation through the shared document save flow. When the saved relocation is
 * closed, each position books its quantity of the article, with its charge, from the source stock
 * to the target stock; open relocations are saved without stock bookings.
 */
package lish.backend.stock;

import lish.backend.document.SaveDocumentTransaction;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.StockTrxType;

public class SaveRelocationTransaction extends SaveDocumentTransaction<Relocation, RelocationPosition> {
	private static final long serialVersionUID = 1L;

	public SaveRelocationTransaction(Relocation relocation) {
		super(relocation);
	}

	@Override
	protected Relocation postProcess(Relocation relocation, Object id) {
		// Only a closed relocation moves stock; saving it while still open leaves stock levels
		// unchanged.
		if (relocation.status == Relocation.RelocationStatus.closed) {
			for (RelocationPosition relocationPosition : relocation.positions) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.relocation;
	
				stockTrxTransaction.fromArticle = relocationPosition.article;
				stockTrxTransaction.fromQty = relocationPosition.qty;
				stockTrxTransaction.fromStock = relocationPosition.fromStock;
				stockTrxTransaction.articleCharge = relocationPosition.articleCharge;
	
				stockTrxTransaction.toArticle = relocationPosition.article;
				stockTrxTransaction.toQty = relocationPosition.qty;
				stockTrxTransaction.toStock = relocationPosition.toStock;
	
				stockTrxTransaction.relocationPosition = relocationPosition;
				
				stockTrxTransaction.execute();
			}
		}
		
		// The superclass's own postProcess gets the saved dbo, not the passed relocation, so its
		// result is what the save returns.
		return super.postProcess(dbo, id);
	}
}
