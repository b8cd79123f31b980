/*
 * Applies named style hints to frontend components so the same hint works in both the JSON web
 * frontend and the Swing frontend. JSON components get the hint name passed on as a CSS class.
 * Swing components get a concrete alignment, size or layout change for each known name.
 * Placeholders are dispatched the same way by component type, and types that match no branch are
 * left unchanged.
 */
package lish.frontend.util;

import com.formdev.flatlaf.extras.components.FlatTextField;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonComponent;
import org.minimalj.frontend.impl.json.JsonTextField;
import org.minimalj.frontend.impl.swing.toolkit.SwingFormContent;
import org.minimalj.frontend.impl.swing.toolkit.SwingVerticalGroup;

public class LisheaneFrontend {

	public static final String SMALL_TEXT_AREA = "smallTextarea";
	public static final String TEXT_ALIGN_RIGHT = "textAlignRight";
	public static final String COUNTRY_ZIP_CITY = "countryZipCity";
	public static final String ADDRESS_NAMES = "addressNames";
	public static final String RADIO_VERTICAL = "radioVertical";

	/**
	 * A JLabel only reacts to the right-align hint and does not get the client property, because
	 * it is caught before the general JComponent branch.
	 */
	public static void setCssClass(Frontend.IComponent component, String cssClass) {
		if (component instanceof JsonComponent) {
			((JsonComponent) component).setCssClass(cssClass);
		} else if (component instanceof JLabel) {
			JLabel label = (JLabel) component;
			if (TEXT_ALIGN_RIGHT.equals(cssClass)) {
				label.setHorizontalAlignment(SwingConstants.RIGHT);
			}
		} else if (component instanceof JComponent) {
			JComponent jComponent = (JComponent) component;
			if (SMALL_TEXT_AREA.equals(cssClass)) {
				// Keeps the current preferred width and replaces only the height with the fixed
				// form row height.
				jComponent.setPreferredSize(new Dimension(jComponent.getPreferredSize().width, SwingFormContent.getFixHeight()));
			} else if (COUNTRY_ZIP_CITY.equals(cssClass)) {
				// Expects at least three children, in the order zip, middle field, city. With
				// weightx 0, 0 and 1, only the third column takes extra width. The zip field keeps
				// a fixed preferred width of 45 pixels.
				GridBagLayout layout = new GridBagLayout();

				Component zip = jComponent.getComponent(0);
				zip.setPreferredSize(new Dimension(45, zip.getPreferredSize().height));
				// The insets put 4 pixels on each inner side, so neighbouring fields end up 8
				// pixels apart.
				layout.setConstraints(zip, new GridBagConstraints(0, 0, 1, 1, 0.0, 50.0, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, new Insets(0, 0, 0, 4), 0, 0));
				layout.setConstraints(jComponent.getComponent(1), new GridBagConstraints(1, 0, 1, 1, 0, 100, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, new Insets(0, 4, 0, 4), 0, 0));
				layout.setConstraints(jComponent.getComponent(2), new GridBagConstraints(2, 0, 1, 1, 1, 200, GridBagConstraints.BASELINE, GridBagConstraints.BOTH, new Insets(0, 4, 0, 0), 0, 0));

				jComponent.setLayout(layout);
			} else if (ADDRESS_NAMES.equals(cssClass)) {
				Dimension preferredSize = jComponent.getPreferredSize();
				// Integer arithmetic, so a preferred height of 20 becomes 20 * 7 / 4 = 35.
				Dimension newPreferredSize = new Dimension(preferredSize.width, preferredSize.height * 7 / 4);
				jComponent.setPreferredSize(newPreferredSize);
			} else if (RADIO_VERTICAL.equals(cssClass)) {
				jComponent.setLayout(new SwingVerticalGroup.VerticalLayoutManager());
				// Lays out and repaints so the new vertical layout shows on an already visible
				// component.
				jComponent.revalidate();
				jComponent.repaint();
			}
			// Stored for every JComponent that reaches this branch, even when the name matched
			// none of the hints above.
			jComponent.putClientProperty("CssClass", cssClass);
		}

	}

	public static void setPlaceHolder(Frontend.IComponent component, String placeHolder) {
		if (component instanceof Frontend.PlaceHolderComponent) {
			((Frontend.PlaceHolderComponent) component).setPlaceHolder(placeHolder);
		} else if (component instanceof JsonTextField) {
			((JsonTextField) component).setPlaceholder(placeHolder);
		} else if (component instanceof FlatTextField) {
			((FlatTextField) component).setPlaceholderText(placeHolder);
		}
	}

}
