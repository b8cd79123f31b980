package lish.frontend;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFileChooser;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.impl.swing.Swing;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.util.StringUtils;

import com.formdev.flatlaf.FlatClientProperties;
import com.formdev.flatlaf.extras.FlatSVGIcon;

/**
 * Text field for a path with a button that opens a file chooser (Swing only). The mode is one of
 * JFileChooser.FILES_ONLY, DIRECTORIES_ONLY or FILES_AND_DIRECTORIES.
 */
public class FilepickerFormElement extends AbstractFormElement<String> {

	// the same icon Minimal-J shows on its lookup fields
	private static final Icon ICON_PICK = new FlatSVGIcon(Swing.class.getPackage().getName().replace(".", "/") + "/fieldAction.svg");

	private final int fileSelectionMode;
	private final Frontend.Input<String> textField;

	public FilepickerFormElement(String key, int fileSelectionMode) {
		super(key);
		this.fileSelectionMode = fileSelectionMode;
		// The size comes from the property's annotation; the listener reports each change of the
		// text to the form.
		textField = Frontend.getInstance().createTextField(AnnotationUtil.getSize(getProperty()), null, null, listener());
		// The button sits inside the field as its FlatLaf trailing component, which needs the
		// Swing frontend for the cast below.
		JButton button = new JButton(ICON_PICK);
		button.addActionListener(this::pick);
		((JComponent) textField).putClientProperty(FlatClientProperties.TEXT_FIELD_TRAILING_COMPONENT, button);
	}

	@Override
	public Frontend.IComponent getComponent() {
		return textField;
	}

	@Override
	public void setValue(String value) {
		textField.setValue(value);
	}

	@Override
	public String getValue() {
		return textField.getValue();
	}

	private void pick(ActionEvent actionEvent) {
		JFileChooser fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(fileSelectionMode);
		// Called before the current path is selected, so a subclass can limit what is offered.
		setFileFilter(fileChooser);
		// The chooser opens where the current path points.
		if (!StringUtils.isBlank(getValue())) {
			fileChooser.setSelectedFile(new File(getValue()));
		}
		// The button is the dialog's parent; cancel or close leaves the value as it was.
		if (fileChooser.showDialog((Component) actionEvent.getSource(), "Auswählen") == JFileChooser.APPROVE_OPTION) {
			setValue(actionEvent, fileChooser.getSelectedFile());
		}
	}

	/**
	 * Without an override every file is offered.
	 */
	protected void setFileFilter(JFileChooser fileChooser) {
	}

	/**
	 * Puts the chosen path into the field; the text field reports the change to the form.
	 */
	protected void setValue(ActionEvent actionEvent, File file) {
		textField.setValue(file.getPath());
	}
}
