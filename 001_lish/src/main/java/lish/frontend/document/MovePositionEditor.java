/*
 * Lets the user move one position of a business document to just before or after another position
 * of that document. createObject builds an edit model listing the allowed target positions. The
 * form shows the source position's text, a before/after choice and the target selection. save
 * reorders document.positions in place through BusinessPosition.movePosition, and finished then
 * runs the change listener. The document, the source position and the listener are fixed at
 * construction and must not be null.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;

public class MovePositionEditor<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>> extends Editor<MovePositionEditor.MovePositionEditModel<P>, List<P>> {

    /**
     * Run in finished after the move is saved, so the owner can react to the new order.
     */
    private final Runnable positionsChangeListener;
    private final DOCUMENT document;
    private final P sourcePosition;
    
    public MovePositionEditor(Runnable positionsChangeListener, DOCUMENT document, P sourcePosition) {
        super();
        this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
        this.document = Objects.requireNonNull(document);
        this.sourcePosition = Objects.requireNonNull(sourcePosition);
    }

    @Override
    protected MovePositionEditModel<P> createObject() {
        // Candidates come from the document's positions without the total, and the source position
        // is the initial selection.
        return new MovePositionEditModel<>(document.getPositionsWithoutTotal(), sourcePosition);
    }

    @Override
    protected Form<MovePositionEditModel<P>> createForm() {
        Form<MovePositionEditModel<P>> form = new Form<>();
        form.line(new TextFormElement(MovePositionEditModel.$.getSourcePosition()));
        // The Boolean after is offered as radio buttons, with the string as the resource key for
        // the choices.
        form.line(new RadioButtonsFormElement(MovePositionEditModel.$.after, "MovePositionEditModel.after"));
        // Through @Enabled("moreThanOnePosition"), the selection is disabled when there is only
        // one candidate.
        form.line(MovePositionEditModel.$.positionSelection);
        return form;
    }
    
    @Override
    protected List<P> save(MovePositionEditModel<P> editModel) {
        // The model is declared over a wildcard position type, so the selected value is cast back
        // to this editor's P.
        @SuppressWarnings("unchecked")
        P selectedPosition = (P) editModel.positionSelection.selectedValue;
        // Reorders the document's own positions list, and that same list is returned.
        BusinessPosition.movePosition(document.positions, sourcePosition, selectedPosition, editModel.after);
        return document.positions;
    }

    @Override
    protected void finished(List<P> positions) {
        // The returned list is ignored; only the listener is notified.
        positionsChangeListener.run();
    }

    /**
     * Holds the move choice: the source, whether to place it after the target, and the target
     * selection.
     */
    public static class MovePositionEditModel<T extends BusinessPosition<?,?>> {
        @SuppressWarnings("unchecked")
        public static final MovePositionEditModel<?> $ = Keys.of(MovePositionEditModel.class);
        
        private final T sourcePosition;
        
        /**
         * The no-argument constructor leaves sourcePosition and positionSelection null.
         */
        public MovePositionEditModel() {
            this.sourcePosition = null;
        }
        
        public MovePositionEditModel(List<T> positions, T sourcePosition) {
            this.sourcePosition = sourcePosition;
            // Total modifications and article parts never become targets.
            Stream<T> positionStream = positions.stream().filter(p -> !p.type.isTotalModification() && p.type != BusinessPosition.PositionType.articlePart);
            // A group source may only be placed relative to top-level positions.
            if (sourcePosition.type == BusinessPosition.PositionType.group) {
                positionStream = positionStream.filter(p -> p.topLevel());
            }
            // The source is preselected even if the filters dropped it from the offered values.
            this.positionSelection = new Selection<>(sourcePosition, positionStream.toList());
        }
        
        public Object getSourcePosition() {
            // Called on the $ key object, this returns the property key for sourcePosition instead
            // of a value, which lets createForm bind a TextFormElement to this getter.
            if (Keys.isKeyObject(this)) {
                return Keys.methodOf(this, "sourcePosition");
            }
            return sourcePosition;
        }
        
        @NotEmpty
        public Boolean after = true;
        @NotEmpty
        @Enabled("moreThanOnePosition")
        public Selection<T> positionSelection;
        
        public boolean moreThanOnePosition() {
            // True only with two or more candidates, e.g. a list holding just the source itself
            // gives false.
            return positionSelection.values.size() > 1;
        }
    }
}
