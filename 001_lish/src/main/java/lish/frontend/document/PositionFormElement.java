/*
 * Shows a business position's text in a non-editable field wrapped in a lookup whose actions the
 * caller supplies. It only displays values and cannot return one.
 */
package lish.frontend.document;

import lish.model.document.BusinessPosition;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.util.resources.Resources;

public class PositionFormElement extends AbstractFormElement<BusinessPosition<?,?>> {

    private final Frontend.Input<String> input, lookup;
    private final boolean showText;

    public PositionFormElement(BusinessPosition<?, ?> position, boolean showText, ActionGroup lookupActions) {
        super(position);
        this.showText = showText;
        // A 255-character text field made non-editable, so changes go only through the lookup
        // actions.
        input = Frontend.getInstance().createTextField(255, null, null, null);
        input.setEditable(false);
        lookup = Frontend.getInstance().createLookup(input, lookupActions);
    }

    @Override
    public String getCaption() {
        return Resources.getString("position");
    }

    @Override
    public void setValue(BusinessPosition<?, ?> position) {
        // The field is cleared when showText is false or the position is null.
        input.setValue(showText && position != null ? position.getPositionText() : null);
    }

    @Override
    public BusinessPosition<?, ?> getValue() {
        // Always throws, so this element only fits places where its value is never read back.
        throw new IllegalStateException();
    }

    @Override
    public Frontend.IComponent getComponent() {
        return lookup;
    }
}
