/*
 * Editor that adds a new position to a business document. createObject builds an edit model from
 * the document's positions (total excluded) with the source position preselected. The form asks
 * for the position type, before or after, and the reference position. save creates an empty
 * position of the source position's runtime class and fills in type, document and, for article
 * types, the document's default VAT. It inserts the position into document.positions next to
 * sourcePosition using the afterPosition flag and returns that list. finished then runs the change
 * listener so the caller can refresh.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.BusinessPosition.PositionType;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;

public class AddPositionEditor<DOCUMENT extends BusinessDocument<DOCUMENT, POSITION>, POSITION extends BusinessPosition<POSITION, DOCUMENT>> extends Editor<AddPositionEditor.AddPositionEditModel<POSITION>, List<POSITION>> {

	/**
	 * Called once the insert has finished; the owner uses it to redraw its positions.
	 */
	private final Runnable positionsChangeListener;
	private final DOCUMENT document;
	private final POSITION sourcePosition;

	public AddPositionEditor(Runnable positionsChangeListener, DOCUMENT document, POSITION sourcePosition) {
		super();
		this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
		this.document = Objects.requireNonNull(document);
		this.sourcePosition = Objects.requireNonNull(sourcePosition);
	}

	@Override
	protected AddPositionEditModel<POSITION> createObject() {
		return new AddPositionEditModel<POSITION>(document.getPositionsWithoutTotal(), sourcePosition);
	}

	protected Form<AddPositionEditModel<POSITION>> createForm() {
		Form<AddPositionEditModel<POSITION>> form = new Form<>();
		form.line(AddPositionEditModel.$.positionTypeSelection);
		// Shows the Boolean choice as radio buttons under the "afterPosition" label rather than as
		// a checkbox.
		form.line(new RadioButtonsFormElement<>(AddPositionEditModel.$.afterPosition, "afterPosition"));
		form.line(AddPositionEditModel.$.positionSelection);
		return form;
	}

	@Override
	protected List<POSITION> save(AddPositionEditModel<POSITION> editModel) {
		// Same runtime class as the source, so the new position matches the document's concrete
		// position type.
		POSITION newPosition = (POSITION) CloneHelper.newInstance(sourcePosition.getClass());
		newPosition.type = (PositionType) editModel.positionTypeSelection.selectedValue;
		newPosition.setDocument(document);
		// Only article and returned-article positions carry VAT; group and text positions keep the
		// default.
		if (newPosition.type == PositionType.article || newPosition.type == PositionType.articleReturned) {
			newPosition.vatPercent = document.getDefaultVatPercent();
		}
		
		// The list is changed in place, and that same document list is returned as the editor's
		// result.
		BusinessPosition.insertPosition(document.positions, newPosition, sourcePosition, editModel.afterPosition);
		return document.positions;
	}

	@Override
	protected void finished(List<POSITION> positions) {
		positionsChangeListener.run();
	}

	public static class AddPositionEditModel<T extends BusinessPosition<?, ?>> {
		public static final AddPositionEditModel<?> $ = Keys.of(AddPositionEditModel.class);

		public AddPositionEditModel() {
		}

		/**
		 * Builds the choices for the form; the no-arg constructor serves only the framework.
		 */
		public AddPositionEditModel(List<T> positions, T sourcePosition) {
			final List<PositionType> positionTypes;
			// When the source position is a group, the group type is not offered. An article
			// source therefore gets article, group and text, while a group source gets only
			// article and text.
			if (!sourcePosition.group()) {
				positionTypes = List.of(PositionType.article, PositionType.group, PositionType.text);
			} else {
				positionTypes = List.of(PositionType.article, PositionType.text);
			}
			// Article is preselected as the most common position type.
			this.positionTypeSelection = new Selection<PositionType>(PositionType.article, positionTypes);
			// The source position starts as the selected reference among all positions except the
			// total.
			this.positionSelection = new Selection<>(sourcePosition, positions);
		}

		@NotEmpty
		public Selection<PositionType> positionTypeSelection;

		@NotEmpty
		public Boolean afterPosition = true;
		
		@NotEmpty
		@Enabled("moreThanOnePosition")
		public Selection<T> positionSelection;
		
		public boolean moreThanOnePosition() {
			return this.positionSelection.values.size() > 1;
		}
	}
}
