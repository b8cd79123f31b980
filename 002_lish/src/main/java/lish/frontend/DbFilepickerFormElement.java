/*
 * Provides a file-picker form element that selects only files and shows database files ending in
 * ".mv.db".
 */
package lish.frontend;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

public class DbFilepickerFormElement extends FilepickerFormElement {

	public DbFilepickerFormElement(String propertyName) {
		super(propertyName, JFileChooser.FILES_ONLY);
	}

	@Override
	protected void setFileFilter(JFileChooser fileChooser) {
		fileChooser.setFileFilter(new FileFilter() {
			@Override
			public String getDescription() {
				return "Lisheane Datenbank (.mv.db)";
			}
			
			@Override
			public boolean accept(File f) {
				// Anything that is not a regular file is accepted so that directories stay visible
				// and can be browsed into.
				if ((f.isFile() && f.getName().endsWith(".mv.db")) || !f.isFile()) {
					return true;
				}
				return false;
			}
		});
	}
}
