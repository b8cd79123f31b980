/*
 * Builds the form for business documents: a positions table, reduction and total tables, a row
 * showing the currency text, and two dialogs, one for document options and one for document texts.
 * When the form is editable, dependencies link a date change to the document VAT percent, to the
 * totals and to the default VAT of positions without an article. They also link a positions change
 * to the reduction lines, total lines and VAT flag, and a change of that flag back to a redraw of
 * the positions. The option dialog edits a clone and copies chosen fields back on save, repricing
 * article positions when the tariff or currency changed. The texts dialog edits a clone of the
 * document texts and deep-copies the result into the live texts object.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.Year;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

import lish.frontend.sale.ActionFormElement;
import lish.frontend.util.CurrencyFormElement;
import lish.frontend.util.LisheaneForm;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.finance.VatSpeciality;
import lish.model.finance.VatValue;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.form.element.StringFormElement;
import org.minimalj.frontend.form.element.TableFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.sql.EmptyObjects;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.EqualsHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class BusinessDocumentForm<DOCUMENT extends BusinessDocument<DOCUMENT, POS>, POS extends BusinessPosition<POS, DOCUMENT>> extends DocumentForm<DOCUMENT, POS> {

	protected TableFormElement<POS> positionsFormElement;
	private TextFormElement currencyTextFormElement;
	private TableFormElement<BusinessDocument.TotalLine> totalsFormElement;
	private TableFormElement<BusinessDocument.TotalLine> reductionsFormElement;

	public BusinessDocumentForm(DOCUMENT keys, boolean editable) {
		super(keys, editable);
	}
	
	public BusinessDocumentForm(DOCUMENT keys, boolean editable, int columnWidth) {
		super(keys, editable, columnWidth);
	}

	@Override
	protected void buildGroupBaseEditable() {
		super.buildGroupBaseEditable();
		addDependencyDate();
	}
	
	/**
	 * Registers two dependencies on the date: one recomputes the document VAT percent, and one
	 * resets the VAT percent of the positions that have no article.
	 */
	protected void addDependencyDate() {
		addDependency($.date, (date, document) -> {
			updateTotals();
			// When VAT is shown, a non-empty vatPercent is kept and an empty one becomes null;
			// when VAT is not shown, the percent is forced to zero.
			return document.showVat() ? !EmptyObjects.isEmpty(document.vatPercent) ? document.vatPercent : null : BigDecimal.ZERO;
		}, $.vatPercent);
		addDependency($.date, (date, document) -> {
			BigDecimal vatPercent = document.showVat() ? document.getDefaultVatPercent() : null;
			for (POS position : document.positions) {
				// Positions bound to an article keep their own VAT percent; only free positions
				// take the document default, which is null when VAT is not shown.
				if (position.article == null) {
					position.vatPercent = vatPercent;
				}
			}
			return document.positions;
		}, $.positions);
	}

	@Override
	protected void buildGroupSubject() {
		group("subject");
		StringFormElement noteFormElement = new StringFormElement($.note, 2);
		LisheaneFrontend.setCssClass(noteFormElement.getComponent(), "smallTextarea");
		// The supplier reads the form's document each time the dialog opens, not when the button
		// is built; the cast throws a ClassCastException if the document does not implement
		// DocumentWithTexts.
		ActionFormElement documentTextsFormElement = new ActionFormElement(new DocumentTextsEditor(() -> (Document.DocumentWithTexts) document));
		line($.ourReference, $.yourReference, documentTextsFormElement, "", noteFormElement, noteFormElement);
	}
	
	/**
	 * Passed to both position form factories; false here.
	 */
	protected boolean isDirect() {
		return false;
	}
	
	protected boolean showPositionOptions() {
		return true;
	}

	@Override
	protected void buildGroupPositionOptions() {
		group("positions");
		currencyTextFormElement = new TextFormElement($.getCurrencyText());
		// Captions are turned off for this row so the empty strings act as plain spacer columns,
		// and turned back on afterwards so later lines still get captions.
		setIgnoreCaption(true);
		// The currency text spans three columns in both branches; in the editable branch it starts
		// one column earlier so the last column can hold the option dialog button.
		if (editable && showPositionOptions()) {
			line("", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement, new ActionFormElement(new DocumentOptionEditor()));
		} else {
			line("", "", "", "", "", "", "", "", "", currencyTextFormElement, currencyTextFormElement, currencyTextFormElement);
		}
		setIgnoreCaption(false);
	}

	protected boolean isGroupPositionsEditable() {
		return editable;
	}

	@Override
	protected void buildGroupPositions() {
		if (isGroupPositionsEditable()) {
			List<Action> formActions = createPositionsActions();
	
			PositionFormFactory<DOCUMENT, POS> positionFormFactory = new PositionFormFactory<>(this::updatePositions, $.getPositionKeys(), isDirect(), formActions);
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, true);
			line(positionsFormElement);
	
			addDependency($.positions, $.getReductionLines());
			addDependency($.positions, $.getTotalLines());
			// A positions change recomputes hasMoreThanOneVat, and a change of that flag redraws
			// the positions table through updatePositions; this lambda ignores its document
			// parameter and reads this.document.
			addDependency($.positions, (positions, document) -> document.calcHasMoreThanOneVat(), $.hasMoreThanOneVat);
			addDependency($.hasMoreThanOneVat, (hasMoreThanOneVat, document) -> { updatePositions(); return this.document.positions; }, $.positions);
		} else {
			ReadOnlyPositionFormFactory<DOCUMENT, POS> positionFormFactory = new ReadOnlyPositionFormFactory<>($.getPositionKeys(), isDirect(), createLinks());
			positionsFormElement = new TableFormElement<>($.positions, positionFormFactory, false);
			line(positionsFormElement);
		}
	}
	
	protected List<Action> createPositionsActions() {
		return List.of(new AddPositionAction());
	}
			
	@Override
	protected void buildTotals() {
		line(reductionsFormElement = createTotalLine($.getReductionLines()));
		line(totalsFormElement = createTotalLine($.getTotalLines()));
	}

	/**
	 * The reduction and total tables share the same kind of factory, bound to this form and its
	 * document; totalLinesEditable decides whether their rows can be edited.
	 */
	protected TableFormElement<BusinessDocument.TotalLine> createTotalLine(List<BusinessDocument.TotalLine> key) {
		return new TableFormElement<>(key, new TotalLineFormFactory(this, document, $.getPositionKeys()), totalLinesEditable());
	}
	
	protected boolean createLinks() {
		return true;
	}
	
	protected boolean totalLinesEditable() {
		return editable;
	}
	
	/**
	 * Dropping the cached row forms makes every row rebuild from the current positions, and firing
	 * the change reruns the dependencies on positions (reductions, totals, VAT flag).
	 */
	protected void updatePositions() {
		positionsFormElement.clearFormCache();
		positionsFormElement.setValueAndFireChange(document.positions);
	}
	
	/**
	 * Sets the value without firing a change, so no dependencies on the reduction lines run.
	 */
	protected void updateReductions() {
		reductionsFormElement.setValue(document.getReductionLines());
	}
	
	protected void updateTotals() {
		totalsFormElement.setValue(document.getTotalLines());
	}
	
	protected class AddPositionAction extends Action {

		@Override
		public void run() {
			// New positions are article-type rows with the document's default VAT percent;
			// addPosition places them in the list before the table is redrawn.
			POS newPosition = createPosition();
			newPosition.setDocument(document);
			newPosition.type = BusinessPosition.PositionType.article;
			newPosition.vatPercent = document.getDefaultVatPercent();
			BusinessPosition.addPosition(document.positions, newPosition);
			updatePositions();
		}
		
		protected final POS createPosition() {
			// Instantiates the runtime class of the position keys object, so the new row has the
			// same concrete position type as the table's keys.
			@SuppressWarnings("unchecked")
			POS position = (POS) CloneHelper.newInstance($.getPositionKeys().getClass());
			position.setDocument(document);
			return position;
		}
	}

	/**
	 * A dialog to edit some values of the document: e.g. tariff, currency, VAT, rounding and accounts
	 */
	
	public class DocumentOptionEditor extends Editor.SimpleEditor<DOCUMENT> {

		@Override
		public String getTitle() {
			return Resources.getString("DocumentOptionEditor.title");
		}
		
		@Override
		protected DOCUMENT createObject() {
			// Editing a clone means a cancelled dialog leaves the form's document unchanged; save
			// copies back only selected fields.
			return CloneHelper.clone(document);
		}
	
		@Override
		protected Form<DOCUMENT> createForm() {
			Form<DOCUMENT> form = new LisheaneForm<>(2);

			// A tariff can be chosen only for sales and offers.
			boolean saleOrOffer = document instanceof Sale || document instanceof Offer;
			if (saleOrOffer) {
				form.line(new LisheaneForm.LisheaneCodeFormElement<>($.tariff, Resources.getString("Tariff.nullValue")));
			}
			
			// Currency is editable only for an unsaved document (id null) or a draft; otherwise it
			// is shown read-only.
			boolean currencyChangeable = document.id == null || document.getDocumentStatus() == DocumentStatus.draft; 
			form.line(currencyChangeable ? new CurrencyFormElement($.currency) : new TextFormElement($.currency));

			if (document.showVat()) {
				form.group("vat");
				form.line($.pricesInclVat, $.vatYear);
				// Sales, offers and invoices offer the SALE specialities; any other document
				// offers the PURCHASE ones.
				ComboBoxFormElement<VatSpeciality> vatSpeciality = new ComboBoxFormElement<>($.vatSpeciality, saleOrOffer || document instanceof Invoice ? VatSpeciality.SALE : VatSpeciality.PURCHASE);
				form.line(vatSpeciality, $.vatPercent);
				// A null speciality or opted gives null; a speciality with vatZero gives zero; any
				// other keeps the current vatPercent.
				Form.PropertyUpdater<VatSpeciality, BigDecimal, DOCUMENT> vatPercentUpdater = (speciality, d) -> speciality != null && speciality != VatSpeciality.opted ? (speciality.vatZero() ? BigDecimal.ZERO : d.vatPercent) : null;
				form.addDependency($.vatSpeciality, vatPercentUpdater, $.vatPercent);
			}
				
			// The check uses the keys object $, not the document: bills hide the rounding group
			// and offers hide the accounts group.
			if(!($ instanceof Bill)) {
				form.group("calculation");
				form.line(Form.noNull($.centRounding), Form.noNull($.rounding));
			}
			
			if (!($ instanceof Offer)) {
				form.group("accounts");
				form.line($.accountByPosition, "");
			}
			
			return form;
		}

		@Override
		protected void validate(DOCUMENT document, List<ValidationMessage> validationMessages) {
			if (document.vatYear != null) {
				// Accepts years from ten years back up to next year; with the current year Y, Y-11
				// gives -11 and Y+2 gives 2, both invalid.
				int diffYear = document.vatYear - Year.now().getValue();
				if (diffYear < -10 || diffYear > 1) {
					validationMessages.add(Validation.createInvalidValidationMessage($.vatYear));
				}
			}
			
			VatValue.validateVatPercent(document, $.vatPercent, validationMessages);
		}
				
		@Override
		protected DOCUMENT save(DOCUMENT changedDocument) {
			// Prices are recomputed against changedDocument before its fields are copied over, so
			// each article price uses the new tariff and currency with the position's quantity; a
			// change only in pricesInclVat or vatYear just refreshes the currency text.
			if (!EqualsHelper.equalsById(changedDocument.tariff, document.tariff) || !StringUtils.equals(changedDocument.currency, document.currency)) {
				for (POS position : document.positions) {
					if (position.article != null) {
						position.price = position.article.getPrice(position.qty, changedDocument);
					}
				}
				currencyTextFormElement.setValue(changedDocument.getCurrencyText());
			} else if (changedDocument.pricesInclVat != document.pricesInclVat || !Objects.equals(changedDocument.vatYear, document.vatYear)) {
				currencyTextFormElement.setValue(changedDocument.getCurrencyText());
			}
			// Only these nine fields are copied onto the form's live document, which is returned
			// instead of the clone.
			document.tariff = changedDocument.tariff;
			document.currency = changedDocument.currency;
			document.pricesInclVat = changedDocument.pricesInclVat;
			document.vatPercent = changedDocument.vatPercent;
			document.vatYear = changedDocument.vatYear;
			document.vatSpeciality = changedDocument.vatSpeciality;
			document.centRounding = changedDocument.centRounding;
			document.rounding = changedDocument.rounding;
			document.accountByPosition = changedDocument.accountByPosition;
			return document;
		}
		
		@Override
		protected void finished(DOCUMENT document) {
			// Redraws the positions so repriced rows show up and the totals and VAT flag
			// dependencies run again.
			updatePositions();
		}
	}

	public static class DocumentTextsEditor extends Editor.SimpleEditor<Document.DocumentTexts> {

		private final Supplier<Document.DocumentWithTexts> document;

		public DocumentTextsEditor(Supplier<Document.DocumentWithTexts> document) {
			this.document = document;
		}

		@Override
		public String getTitle() {
			return Resources.getString("DocumentTextsEditor.title");
		}

		@Override
		protected Document.DocumentTexts createObject() {
			// Edits a clone of the current document's texts so cancelling leaves them unchanged.
			return CloneHelper.clone(document.get().getDocumentTexts());
		}

		@Override
		protected Form<Document.DocumentTexts> createForm() {
			Form<Document.DocumentTexts> form = new LisheaneForm<>(2);
			form.group("header");
			form.line(Document.DocumentTexts.$.subject, "");
			form.line(Document.DocumentTexts.$.header);
			form.group("footer");
			form.line(Document.DocumentTexts.$.footer);
			return form;
		}

		@Override
		protected Document.DocumentTexts save(Document.DocumentTexts documentTexts) {
			// Copies the edited values into the document's existing texts object so the document
			// keeps the same instance.
			CloneHelper.deepCopy(documentTexts, document.get().getDocumentTexts());
			return documentTexts;
		}
	}
}
