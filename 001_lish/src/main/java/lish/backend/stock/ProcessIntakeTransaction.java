/*
 * Saves an intake of purchased goods through the shared document save flow and books it into
 * stock. Before saving, the intake is marked closed, and positions with a serial number charge
 * lose their id so they are stored as new rows. After saving, each stockable position creates an
 * intake booking into the intake's target stock, and the related purchase is closed.
 */
package lish.backend.stock;

import java.util.Collection;
import java.util.List;

import lish.backend.document.SaveDocumentTransaction;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.stock.StockTrxType;

public class ProcessIntakeTransaction extends SaveDocumentTransaction<Intake, IntakePosition> {
	private static final long serialVersionUID = 1L;

	public ProcessIntakeTransaction(Intake intake) {
		super(intake);
	}

	@Override
	protected Collection<Intake.IntakeStatus> getPreconditionStatus() {
		// Only an open intake may be processed; after saving it may be open or closed.
		return List.of(Intake.IntakeStatus.open);
	}

	@Override
	protected Collection<Intake.IntakeStatus> getPostconditionStatus() {
		return List.of(Intake.IntakeStatus.open, Intake.IntakeStatus.closed);
	}

	@Override
	protected void preProcess(Intake intake) {
		super.preProcess(intake);
		intake.status = Intake.IntakeStatus.closed;

		for (IntakePosition intakePosition : intake.positions) {
			if (intakePosition.articleCharge != null && intakePosition.articleCharge.isSerialNumber()) {
				// ID bei Positionen mit Seriennummer zurücksetzen
				intakePosition.id = null;
			}
		}
	}

	protected void createStockTrxs() {
		// dbo is the document held by the superclass; its positions are used here.
		for (IntakePosition intakePosition : dbo.positions) {
			// Positions without an article or with a non-stockable article are skipped and create
			// no booking.
			if (intakePosition.getArticle() != null && intakePosition.getArticle().articleBase.stockable()) {
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.intake;
				
				stockTrxTransaction.toArticle = intakePosition.purchasePosition.article;
				stockTrxTransaction.articleCharge = intakePosition.articleCharge;
				stockTrxTransaction.toQty = intakePosition.qty;
				stockTrxTransaction.toStock = intakePosition.intake.toStock;
				stockTrxTransaction.intakePosition = intakePosition;
				
				stockTrxTransaction.execute();
			}
		}
	}

	@Override
	protected Intake postProcess(Intake intake, Object id) {
		createStockTrxs();
		
		// The purchase is closed whether or not any position created a stock booking.
		intake.purchase.status = Purchase.PurchaseStatus.closed;
		repository().update(intake.purchase);
		
		return intake;
	}
}
