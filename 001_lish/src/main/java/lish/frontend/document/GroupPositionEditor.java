/*
 * Moves one position of a business document into a group: either an existing group, at its start
 * or its end, or a new group created at the source's place. The form model offers every group-type
 * position except the total as a choice. save rearranges document.positions in place and returns
 * that same list, and finished then notifies the caller so it can redraw.
 */
package lish.frontend.document;

import java.util.List;
import java.util.Objects;

import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;

import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.RadioButtonsFormElement;
import org.minimalj.frontend.form.element.SelectionFormElement;
import org.minimalj.frontend.form.element.TextFormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.resources.Resources;

public class GroupPositionEditor<DOCUMENT extends BusinessDocument<DOCUMENT, P>, P extends BusinessPosition<P, DOCUMENT>> extends Editor<GroupPositionEditor.GroupPositionEditModel<P>, List<P>> {

    private final Runnable positionsChangeListener;
    private final DOCUMENT document;
    private final P sourcePosition;

    public GroupPositionEditor(Runnable positionsChangeListener, DOCUMENT document, P sourcePosition) {
        // All three arguments are required; null fails at construction rather than during save.
        this.positionsChangeListener = Objects.requireNonNull(positionsChangeListener);
        this.document = Objects.requireNonNull(document);
        this.sourcePosition = Objects.requireNonNull(sourcePosition);
    }

    @Override
    protected GroupPositionEditModel<P> createObject() {
        // The choices come from the positions without the total line, and only group-type
        // positions are kept.
        return new GroupPositionEditModel<>(document.getPositionsWithoutTotal(), sourcePosition);
    }

    @Override
    protected Form<GroupPositionEditModel<P>> createForm() {
        Form<GroupPositionEditModel<P>> form = new Form<>();
        form.line(new TextFormElement(GroupPositionEditModel.$.getSourcePosition()));
        // The label from GroupPositionEditor.newGroup stands for the empty choice, which save
        // treats as creating a new group.
        SelectionFormElement<?> groupSelection = new SelectionFormElement<>(GroupPositionEditModel.$.groupSelection, Resources.getString("GroupPositionEditor.newGroup"));
        form.line(groupSelection);
        form.line(new RadioButtonsFormElement<>(GroupPositionEditModel.$.atEnd, "atEnd"));
        return form;
    }

    @Override
    protected List<P> save(GroupPositionEditModel<P> editModel) {
        // No selection means a new group must be created.
        P group = editModel.groupSelection.selectedValue;
        P positionAbove;
        if (group == null) {
            // The new group has the source's concrete class and document and is inserted relative
            // to the source, so it appears where the source stood; it then becomes the anchor.
            group = (P) CloneHelper.newInstance(sourcePosition.getClass());
            group.type = BusinessPosition.PositionType.group;
            group.setDocument(sourcePosition.getDocument());
            BusinessPosition.insertPosition(document.positions, group, sourcePosition, false);
            positionAbove = group;
        } else {
            if (editModel.atEnd) {
                // Walks forward from the group until lastInGroup is true. With positions G, a, b
                // and lastInGroup(b) true, the anchor is b.
                int index = document.positions.indexOf(group);
                while (!document.lastInGroup(document.positions.get(index))) {
                    index++;
                }
                positionAbove = document.positions.get(index);
            } else {
                positionAbove = group;
            }
        }
        // The source is removed before it is inserted again, so it is never listed twice. The
        // anchor is held as an object, so the removal does not move it.
        BusinessPosition.deletePosition(document.positions, sourcePosition);
        BusinessPosition.insertPositionInGroup(document.positions, sourcePosition, positionAbove, editModel.atEnd);
        return document.positions;
    }

    @Override
    protected void finished(List<P> list) {
        // Runs whatever the editor returns, so the caller can redraw the positions.
        positionsChangeListener.run();
    }

    public static class GroupPositionEditModel<T extends BusinessPosition<?, ?>> {
        private final T sourcePosition;

        /**
         * No-argument constructor for Keys.of, leaving sourcePosition unset.
         */
        public GroupPositionEditModel() {
            this.sourcePosition = null;
        }

        public GroupPositionEditModel(List<T> positions, T sourcePosition) {
            this.sourcePosition = sourcePosition;
            this.groupSelection = new Selection<>(null, positions.stream().filter(p -> p.type == BusinessPosition.PositionType.group).toList());
        }

        public Object getSourcePosition() {
            // On the key object it returns the property key so TextFormElement can bind to this
            // read-only value; otherwise it returns the position.
            if (Keys.isKeyObject(this)) {
                return Keys.methodOf(this, "sourcePosition");
            } else {
                return sourcePosition;
            }
        }

        public boolean existingGroup() {
            return groupSelection.selectedValue != null;
        }

        @NotEmpty
        @Enabled("existingGroup")
        public Boolean atEnd = Boolean.TRUE;
        public Selection<T> groupSelection;

        public static final GroupPositionEditModel<?> $ = Keys.of(GroupPositionEditModel.class);
    }
}
