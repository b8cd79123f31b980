/*
 * Editing base for business documents, typed by document and position classes, that decides which
 * documents may be opened, builds the object to edit and validates it. run may first route the
 * user through the own-address settings dialog before the normal editor starts. createObject
 * either clones or reuses a selected document, or makes a fresh one, then initializeObject resets
 * the derived fields and initializePositions makes sure there is at least one position. validate
 * always runs the inherited checks first and then validateDocument, which subclasses extend.
 * StockAvailableTransaction computes a stock quantity either with SQL sums or by streaming
 * entities in memory.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import lish.LisheaneAuthentication;
import lish.frontend.admin.SettingsEditor;
import lish.model.address.Address;
import lish.model.admin.Settings;
import lish.model.article.Article;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.finance.BusinessYear;
import lish.model.finance.Vat;
import lish.model.finance.VatMethod;
import lish.model.purchase.Bill;
import lish.model.sale.Sale;
import lish.model.sale.SalePosition;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;
import lish.repository.LisheaneRepository;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.Form;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public abstract class DocumentEditor<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends AbstractDocumentEditor<DOCUMENT, POS> {

	/**
	 * Statuses in which an existing document may be reopened for editing; accept rejects every
	 * status outside this set.
	 */
	private static Set<DocumentStatus> EDITABLE_ORDER_STATUS;
	static {
		EDITABLE_ORDER_STATUS = Set.of(DocumentStatus.draft, DocumentStatus.sent, DocumentStatus.open, DocumentStatus.partly, DocumentStatus.processing);
	}

	public static final int COLUMN_WIDTH = 40;

	/**
	 * Key instance: used both as the source of property keys and, through getClass, as the
	 * document type token.
	 */
	private final DOCUMENT $;
	private final POS positionKeys;

	public DocumentEditor(final DOCUMENT keys, final POS positionKeys) {
		this.$ = keys;
		this.positionKeys = positionKeys;
	}

	protected Object[] getNameArguments() {
		return new Object[] {Resources.getString($.getClass())};
	}
	
	@Override
	protected boolean accept(Class<? extends Document<?, ?>> clazz, DocumentStatus status) {
		// A null status is never accepted; isAssignableFrom also admits subclasses of the keys
		// class, so an editor for a base document type accepts its subtypes.
		return status != null && $.getClass().isAssignableFrom(clazz) && EDITABLE_ORDER_STATUS.contains(status);
	}
	
	/**
	 * Returns false only when the salePositionArticleNotEmpty setting is on and no active article
	 * exists; the second count only chooses which message to show.
	 */
	public static boolean assertArticleAvailable() {
		if (Settings.get().salePositionArticleNotEmpty && Backend.count(Article.class, Article.$.active()) == 0) {
			long countIncludingInactive = Backend.count(Article.class, By.all());
			if (countIncludingInactive > 0) {
				Frontend.showMessage(Resources.getString("DocumentEditor.noActiveArticles"));
			} else {
				Frontend.showMessage(Resources.getString("DocumentEditor.noArticles"));
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	public void run() {
		// Bills skip the prompt. The user flag is cleared before the dialog opens, so later runs
		// go straight to super.run; after the address dialog the continuation starts the real
		// editor.
		if (!($ instanceof Bill) && !Settings.get().isOwnAddressComplete() && LisheaneAuthentication.getUser().askForPostalAddress) {
			LisheaneAuthentication.getUser().askForPostalAddress = false;
			new SettingsEditor.AddressSettingsEditor().run(e -> DocumentEditor.super.run());
		} else {
			super.run();
		}
	}
	
	@Override
	protected DOCUMENT getObject() {
		return super.getObject();
	}

	protected Form<DOCUMENT> createForm() {
		return new BusinessDocumentForm<>($, true);
	}

	public int getMinWidth() {
		return 1600;
	}

	public int getHeight() {
		return 900;
	}

	protected final List<POS> getPositions() {
		return getObject().positions;
	}

	@Comment("Menge eines Artikels im Lager. Falls subtractReserved wird die auf Auftr\u00e4gen reservierte Menge subtrahiert")
	public static record StockAvailableTransaction(BusinessPosition.PositionArticle article, Stock.StockRef stock, boolean subtractReserved) implements Transaction<BigDecimal> {
		private static final long serialVersionUID = 1L;

		/**
		 * Reads the stock from a Sale's delivery when there is one, otherwise passes null, which
		 * sums over all stocks; reserved quantities are always subtracted.
		 */
		public StockAvailableTransaction(BusinessPosition.PositionArticle article, BusinessDocument<?, ?> document) {
			this(article, document instanceof Sale sale && sale.delivery != null ? sale.delivery.fromStock : null, true);
		}
		
		@Override
		public BigDecimal execute() {
			BigDecimal inStock;

			// SQL path: sums StockQty.qty directly in the database instead of loading the rows.
			if (repository() instanceof LisheaneRepository sqlRepository) {
				String query = "SELECT SUM(sq." + $(StockQty.$.qty) + ") FROM " + $(StockQty.class) + " sq";
				String articleWhereClause = " sq." + $(StockQty.$.article) + " = ?";
				if (stock != null) {
					// A real stock filters rows by its own id. Otherwise the Stock table is joined
					// and the rows kept are those whose Stock record has its stock field equal to
					// the reference id.
					if (stock.isStock()) {
						query += " WHERE sq." + $(StockQty.$.stock) + " = ? AND" + articleWhereClause;
						inStock = sqlRepository.sum(query, stock.id, article.id);
					} else {
						query += ", " + $(Stock.class) + " s WHERE sq." + $(StockQty.$.stock) + " = s.id AND s." + $(Stock.$.stock) + " = ? AND" + articleWhereClause;
						inStock = sqlRepository.sum(query, stock.id, article.id);
					}
				} else {
					query += " WHERE" + articleWhereClause;
					inStock = sqlRepository.sum(query, article.id);
				}
			} else {
				// In-memory path: loads every StockQty of the article and keeps only rows whose
				// stock resolves to a stock with the reference id.
				Stream<StockQty> stockQtys = repository().find(StockQty.class, By.field(StockQty.$.article, article)).stream();

				if (stock != null) {
					stockQtys = stockQtys.filter(sq -> sq.stock != null && sq.stock.getStock() != null && stock.id.equals(sq.stock.getStock().id));
				}

				inStock = LisheaneRepository.sum(stockQtys, sq -> sq.qty);
			}
			
			// Reserved quantity is the sum of the article's positions on open sales. Example: 10
			// in stock with open sale positions of 3 and 2 returns 5.
			if (subtractReserved) {
				BigDecimal reservedQty = null;
				if (repository() instanceof LisheaneRepository sqlRepository) {
					String query = "SELECT SUM(sp." + $(SalePosition.$.qty) + ") FROM " + $(SalePosition.class) + " sp, " + $(Sale.class) + " s WHERE sp." + $(SalePosition.$.article) + " = ? AND sp." + $(SalePosition.$.sale) + " = s.id AND s." + $(Sale.$.status) + " = " + $(Sale.SaleStatus.open);
					reservedQty = sqlRepository.sum(query, article.id);
				} else {
					List<SalePosition> salePositions = repository().find(SalePosition.class, By.field(SalePosition.$.article, article));
					
					reservedQty = LisheaneRepository.sum(salePositions.stream().filter(sp -> sp.sale.status == Sale.SaleStatus.open), sp -> sp.qty);
				}
				
				return inStock.subtract(reservedQty);

			} else {
				return inStock;
			}
		}
	}


	@Override
	protected final DOCUMENT createObject() {
		// A persisted selection (id set) is cloned, so edits leave the selected instance
		// untouched, and is initialized as not new, which keeps its value. An unsaved selection is
		// edited directly as new. Without a matching selection a fresh instance is created.
		Object selectedDocument = getSelectedDocument();
		if (selectedDocument != null && $.getClass().isAssignableFrom(selectedDocument.getClass())) {
			@SuppressWarnings("unchecked")
			DOCUMENT document = (DOCUMENT) selectedDocument;
			if (document.id != null) {
				document = CloneHelper.clone(document);
				initializeObject(document, false);
				return document;
			} else {
				initializeObject(document, true);
				return document;
			}
		} else {
			DOCUMENT document = (DOCUMENT) CloneHelper.newInstance($.getClass());
			document.init();
			initializeObject(document, true);
			return document;
		}
	}

	/**
	 * oldStatus records the status at the start of editing so later code can compare. Only new
	 * documents get a zero value and the person's address line; existing ones keep their stored
	 * address. relatedDocuments is cleared at the end.
	 */
	protected void initializeObject(DOCUMENT document, boolean isNew) {
		document.oldStatus = document.getDocumentStatus();
		if (isNew) {
			document.value = BigDecimal.ZERO;
		}

		document.vatYear = Vat.guessVatYear(document);

		if (!VatMethod.hasVat(document)) {
			document.vatPercent = BigDecimal.ZERO;
		}
		
		document.hasMoreThanOneVat = document.calcHasMoreThanOneVat();
		document.hasStockables = document.calcHasStockables();
		
		for (POS p : document.positions) {
			p.qtyBeforeEdit = p.qty;
			p.updateQtyAvailable();
		}

		if (isNew && document.getPerson() != null) {
			document.address = document.getPerson().address.toLine();
		} 
		document.sendAddress = document.sendAddress(document.getPerson());
		
		initializePositions(document, isNew);	
		
		document.relatedDocuments = null;
	}

	/**
	 * An empty document gets one article position numbered 1 with the document's default VAT rate,
	 * so the positions table never starts empty; otherwise the existing positions are sorted.
	 */
	protected void initializePositions(DOCUMENT document, boolean isNew) {
		if (document.positions.isEmpty()) {
			POS position = (POS) CloneHelper.newInstance(positionKeys.getClass());
			position.setDocument(document);
			position.pos = 1;
			position.type = BusinessPosition.PositionType.article;
			position.vatPercent = document.getDefaultVatPercent();
			document.positions.add(position);
		} else {
			document.sortPositions();
		}
	}

	/**
	 * Recomputes the available quantity on every position, then calls objectChanged so the form
	 * shows the new values.
	 */
	protected void updateQtyAvailable() {
		getObject().positions.forEach(POS::updateQtyAvailable);
		objectChanged();
	}

	@Override
	protected final void validate(DOCUMENT object, List<ValidationMessage> validationMessages) {
		super.validate(object, validationMessages);
		validateDocument(object, validationMessages);
	}
	
	protected void validateDocument(DOCUMENT object, List<ValidationMessage> validationMessages) {
		Validation.validateNotEmpty(object, validationMessages, object.getKeys().getDocumentStatus());
		
		validatePersonNotEmpty(object, validationMessages);

		validateAddressNotEmpty(object, $.address, validationMessages);
		
		validateDate(object, validationMessages);
	}
	
	protected final void validatePersonNotEmpty(DOCUMENT document, List<ValidationMessage> validationMessages) {
		if (document.getPerson() == null) {
			validationMessages.add(Validation.createEmptyValidationMessage($.getPerson()));
		}
	}

	/**
	 * The key names the property that holds the address line. A null line adds no message; only a
	 * non-null line that parses to an empty Address is reported.
	 */
	protected final void validateAddressNotEmpty(DOCUMENT object, String key, List<ValidationMessage> validationMessages) {
		String line = (String) Keys.getProperty(key).getValue(object);
		if (line != null) {
			Address address = Address.of(line);
			if (address.isEmpty()) {
				validationMessages.add(Validation.createEmptyValidationMessage(key)); 
			}
		}
	}
	
	/**
	 * Dates that fall outside an open business year are rejected with a message on the date field.
	 */
	protected void validateDate(DOCUMENT document, List<ValidationMessage> validationMessages) {
		if (!BusinessYear.openAt(document.date)) {
			validationMessages.add(new ValidationMessage($.date, "Datum nicht mehr m\u00f6glich (Gesch\u00e4ftsjahr abgeschlossen)"));
		}
	}
}
