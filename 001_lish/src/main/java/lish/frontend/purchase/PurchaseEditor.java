/*
 * Edits a purchase and saves it together with its intakes and, once it is closed, stock bookings.
 * The constructors can preset an article or a supplier. initializeObject fills defaults for a new
 * purchase, or loads the intakes of an existing one and links each intake position to its purchase
 * position. save copies quantities into intake lines and then runs PurchaseEditorTransaction. That
 * transaction collects intakes in its constructor, prunes or extends them in preProcess, and saves
 * them and books stock in postProcess.
 */
package lish.frontend.purchase;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import lish.backend.document.SaveDocumentTransaction;
import lish.backend.stock.StockTrxTransaction;
import lish.frontend.document.DocumentEditor;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.person.PersonView;
import lish.model.purchase.Intake;
import lish.model.purchase.IntakePosition;
import lish.model.purchase.Purchase;
import lish.model.purchase.PurchasePosition;
import lish.model.stock.ArticleCharge;
import lish.model.stock.Stock;
import lish.model.stock.StockTrxType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.form.Form;
import org.minimalj.repository.query.By;
import org.minimalj.util.EqualsHelper;

public class PurchaseEditor extends DocumentEditor<Purchase, PurchasePosition> {
    /**
     * At most one of article and supplier is set, depending on the constructor used; the other
     * stays null.
     */
    private final Article article;
    private final PersonView supplier;

    public PurchaseEditor(Article article) {
        super(Purchase.$, PurchasePosition.$);
        this.article = article;
        supplier = null;
    }
    
    public PurchaseEditor(PersonView supplier) {
        super(Purchase.$, PurchasePosition.$);
        this.article = null;
        this.supplier = supplier;
    }
    
    public PurchaseEditor() {
    	// The cast picks the Article constructor, because a bare null would match both
    	// single-argument constructors.
    	this((Article) null);
    	setEnabled(true);
    }
    
    @Override
    public void run() {
        // The editor opens only when assertArticleAvailable returns true.
        if (!assertArticleAvailable()) return;
        super.run();
    }

    @Override
    protected Form<Purchase> createForm() {
        // The form gets the new-object flag and the current status so it can decide which fields
        // stay editable.
        return new PurchaseForm(getObject().id == null, getObject().status);
    }
    
    @Override
    protected void initializeObject(Purchase object, boolean newObject) {
        super.initializeObject(object, newObject);
        if (newObject) {
        	Purchase.PurchaseStatus status;
        	// The create setting is mapped to a status: proposeDraft and startDraft give draft,
        	// proposeOpen gives open, and any other value leaves the status null for the user to
        	// choose.
        	switch (Settings.get().purchaseCreateStatus) {
		    	case proposeDraft:
		    	case startDraft:
		    		status = Purchase.PurchaseStatus.draft;
		    		break;
		    	case proposeOpen:
	                status = Purchase.PurchaseStatus.open;
		    		break;
		    	default:
		    		status = null;
	                break;
        	}
        	object.status = status;
            // The article is preset only when exactly one position exists; with zero or several
            // positions it is ignored.
            if (article != null && object.positions.size() == 1) {
                object.positions.get(0).setArticle(article, null);
            }
            // setPerson runs even when supplier is null; address and email are copied only from a
            // real supplier.
            object.setPerson(supplier);
            if (supplier != null) {
                object.address = supplier.address.toLine();
                object.email = supplier.email;
            }
            List<Stock.StockRef> stocks = Stock.StockRef.getActives(Stock.StockType.stock, Stock.StockType.intake);
            // The target stock is defaulted only if exactly one active stock of type stock or
            // intake exists; otherwise the user must pick one.
            if (stocks.size() == 1) {
                object.toStock = stocks.get(0);
            }
        } else {
            // Fresh lists are created first, so reinitializing never accumulates duplicate links.
            object.positions.forEach(p -> p.intakePositions  = new ArrayList<>());
            object.intakes = Backend.find(Intake.class, By.field(Intake.$.purchase, object));
            for (Intake intake : object.intakes) {
                for (IntakePosition intakePosition : intake.positions) {
                    for (PurchasePosition position : object.positions) {
                        // Matching is by id, so a position can collect several intake lines, for
                        // example from partial intakes.
                        if (EqualsHelper.equalsById(intakePosition.purchasePosition, position)) {
                            position.intakePositions.add(intakePosition);
                        }
                    }
                }
            }
        }
    }
    
    @Override
	protected Purchase save(Purchase object) {
        for (PurchasePosition position : object.positions) {
            if (position.intakePositions == null) continue;
            if (position.intakePositions.size() != 1) continue;
            position.intakePositions.get(0).qty = position.qty;
        }
        return Backend.execute(new PurchaseEditorTransaction(object));
    }
    
    /**
     * One save runs this order: the constructor collects intakes, preProcess adjusts them, and
     * postProcess saves each intake and books stock.
     */
    public static class PurchaseEditorTransaction extends SaveDocumentTransaction<Purchase, PurchasePosition> {
		private static final long serialVersionUID = 1L;

		/**
		 * This list is never null and is shared by the constructor, preProcess and postProcess.
		 */
		private List<Intake> intakes;
    	
    	public PurchaseEditorTransaction(Purchase purchase) {
    		super(purchase);
            this.intakes = purchase.intakes != null ? purchase.intakes : new ArrayList<>();
    		// The intake is created only when a new purchase is saved as open; a draft gets none
    		// until it leaves draft status in preProcess.
    		if (purchase.id == null && intakes.isEmpty() && purchase.status == Purchase.PurchaseStatus.open) {
        		// wenn die Bestellung zum ersten mal gespeichert wird wird die Lieferung
        		// direkt mitgespeichert, damit ist die Bestellung auch automatisch eintragbar
                intakeFromPurchase(purchase).ifPresent(intakes::add);
        	} 
    	}
    	
    	@Override
    	protected void preProcess(Purchase purchase) {
        	super.preProcess(purchase);
        	// Pruning and extending apply only to purchases that already exist.
        	if (purchase.id != null) {
	            // delete intake lines to deleted purchase positions
                for (Intake intake : intakes) {
		            for (IntakePosition position : intake.positions) {
		            	// An intake line is deleted from the repository when no current purchase
		            	// position matches its purchasePosition by id.
		            	boolean deleted = !purchase.positions.stream().anyMatch(p -> EqualsHelper.equalsById(position.purchasePosition, p));
		                if (deleted) repository().delete(position); 
		            }
                }
	            // Outside draft, the first intake whose partIntake is not TRUE (null counts as
	            // full) receives the new article positions, those with a null id. If every intake
	            // is partial, or none exists, a complete new intake is built instead.
	            if (purchase.status != Purchase.PurchaseStatus.draft) {
	            	intakes.stream()
	            		.filter(d -> !Boolean.TRUE.equals(d.partIntake))
	            		.findFirst().ifPresentOrElse(intake -> {
		            		// Bestellung ist nicht mehr in Entwurf:
		            		// Neue Position in Lieferung übernehmen
	    	            	purchase.positions.stream()
	    		                .filter(p -> p.id == null)
	    		                .filter(PurchaseEditorTransaction::isArticle)
	    		                .forEach(p -> intake.positions.add(IntakePosition.from(p)));
		            	}, () -> {
		                    // nur eine Teillieferung, neue erzeugen
		            		Optional<Intake> newIntake = intakeFromPurchase(purchase);
		            		newIntake.ifPresent(intakes::add);
		            	});
	            }
		    }
        }
		
		@Override
		protected Purchase postProcess(Purchase purchase, Object object) {
            for (Intake intake : intakes) {
            	// Intakes are saved with their own transactions after the purchase itself, without
            	// reloading.
            	new SaveDocumentTransaction<Intake, IntakePosition>(intake).reload(false).execute();
            }
            
			// Stock is booked only when the saved status is closed.
			if (purchase.status == Purchase.PurchaseStatus.closed) {
				createStockTrxs(purchase);
			}

			return purchase;
		}
		
		private static boolean isArticle(PurchasePosition p) {
			return p.type == BusinessPosition.PositionType.article;
		}

		/**
		 * Builds an open intake dated like the purchase, containing only article positions. The
		 * result is empty when the purchase has no article position, so callers add nothing.
		 */
		public static Optional<Intake> intakeFromPurchase(Purchase purchase) {
			Intake intake = Intake.fromPurchase(purchase);
			intake.date = purchase.date; 
	        intake.status = Intake.IntakeStatus.open;
	        for (PurchasePosition purchasePosition : purchase.positions) {
	        	if (isArticle(purchasePosition)) {
	        		IntakePosition intakePosition = IntakePosition.from(purchasePosition);
	        		intake.positions.add(intakePosition);
	        	}
	        }
	        return !intake.positions.isEmpty() ? Optional.of(intake) : Optional.empty();
		}

		/**
		 * For each position with a stockable article, a purchase-type transaction books the
		 * position quantity into the purchase's target stock. Positions without an article or with
		 * a non-stockable article are skipped.
		 */
		private void createStockTrxs(Purchase purchase) {
			for (PurchasePosition position : purchase.positions) {
				BusinessPosition.PositionArticle articleRef = position.article;
				if (articleRef == null || !articleRef.articleBase.stockable())
					continue;
				StockTrxTransaction stockTrxTransaction = new StockTrxTransaction();
				stockTrxTransaction.type = StockTrxType.purchase;
				stockTrxTransaction.toArticle = articleRef;
				stockTrxTransaction.toQty = position.qty;
				stockTrxTransaction.toStock = purchase.toStock;
				// A specificId becomes an ArticleCharge carrying that id, so the booking goes to
				// that charge.
				if (position.specificId != null) {
					stockTrxTransaction.articleCharge = new ArticleCharge();
					stockTrxTransaction.articleCharge.id = position.specificId;
				}
				stockTrxTransaction.purchasePosition = position;
				stockTrxTransaction.execute();
			}
		}
    	
    }
}
