package lish.backend.sync;

import java.math.BigDecimal;
import java.util.Locale;

import org.minimalj.frontend.Frontend;
import org.minimalj.model.Code;
import org.minimalj.model.Rendering;
import org.minimalj.model.properties.Property;
import org.minimalj.util.Codes;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.StringUtils;

/**
 * An importer for one kind of file, offered on the Files page and in the inbox. The page picks
 * the importer with the highest relevance for the chosen file.
 */
public abstract class FileImport implements Rendering {

	private final String name;
	protected boolean ocr;

	protected FileImport(String name) {
		this.name = name;
	}

	/**
	 * @param fileName
	 *            name of the file
	 * @param firstLine
	 *            the header of a CSV or XLSX file, the namespace or the root tag of a XML file,
	 *            otherwise null
	 * @return 0 if the file is not for this import, higher the more likely it is
	 */
	public abstract int relevance(String fileName, String firstLine);

	public boolean ocrPossible() {
		return false;
	}

	public void setOcr(Boolean ocr) {
		// A null Boolean counts as false, so ocr is never left unset.
		this.ocr = Boolean.TRUE.equals(ocr);
	}

	public abstract void imprt(Frontend.NamedFile file) throws Exception;

	@Override
	public CharSequence render() {
		return name;
	}

	protected static boolean hasExtension(String fileName, String... extensions) {
		// Locale.ROOT keeps the match independent of the default locale. Extensions must be given
		// in lower case, like ".csv".
		String lowerCaseName = fileName.toLowerCase(Locale.ROOT);
		for (String extension : extensions) {
			if (lowerCaseName.endsWith(extension)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets a value read as text from a file (a cell or a column). Numbers may have a decimal comma
	 * and apostrophes, codes are given by their name.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	protected static void setValue(Object object, Property property, String text) {
		// Blank text leaves the property unchanged, so an empty cell keeps a preset value such as
		// the default country.
		if (StringUtils.isBlank(text)) {
			return;
		}
		text = text.strip();
		Class<?> clazz = property.getClazz();
		Object value;
		if (clazz == Boolean.class) {
			// Any other text, including "no" or "0", gives false, never an error.
			value = switch (text.toLowerCase(Locale.ROOT)) {
			case "true", "ja", "yes", "1", "x" -> true;
			default -> false;
			};
		} else if (clazz == BigDecimal.class || clazz == Integer.class || clazz == Long.class) {
			String number = text.replace("'", "");
			// A comma is a decimal point only if there is no point: "1'234,50" becomes 1234.50.
			if (number.contains(",") && !number.contains(".")) {
				number = number.replace(',', '.');
			}
			// Integer and Long fields drop the fraction toward zero: "12,7" gives 12 and "-3.9"
			// gives -3.
			value = clazz == BigDecimal.class ? new BigDecimal(number) : FieldUtils.parse(new BigDecimal(number).toBigInteger().toString(), clazz);
		} else if (Code.class.isAssignableFrom(clazz)) {
			String name = text;
			// A code is matched by its rendered text, ignoring case. An unknown name sets null.
			value = Codes.get((Class<Code>) clazz).stream().filter(code -> name.equalsIgnoreCase(Rendering.toString(code))).findFirst().orElse(null);
		} else {
			value = FieldUtils.parse(text, (Class) clazz);
		}
		property.setValue(object, value);
	}
}
