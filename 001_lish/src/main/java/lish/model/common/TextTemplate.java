/*
 * Stores the header and footer text, each up to 1023 characters, for one pair of a two-letter
 * language and a document type; both of these are required.
 */
package lish.model.common;

import lish.model.document.DocumentView;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Text template with header and footer for a document type and language.
 */
public class TextTemplate extends Dbo implements org.minimalj.model.Code {
	public static final TextTemplate $ = Keys.of(TextTemplate.class);

	public Integer id;
	
	@Size(2)
	@NotEmpty
	public String language;
	
	@Comment("Nur Ableitungen von Document machen Sinn, also nicht AccountTrx oder Contact")
	@NotEmpty
	public DocumentView.DocumentType documentType;
		
	@Size(1023)
	public String header;
			
	@Size(1023)
	public String footer;
}
