package lish.model.document;

import java.math.BigDecimal;

import lish.model.common.DboBase;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * A document sent by email. The document is referenced by its type and id, since the ids of the
 * document tables overlap.
 */
public class Email extends DboBase {
	public static final Email $ = Keys.of(Email.class);

	public Integer id;

	/**
	 * Together with document it identifies the document, since the id alone is ambiguous.
	 */
	@NotEmpty
	public DocumentView.DocumentType documentType;

	/**
	 * An id in the table of the documentType's class.
	 */
	@NotEmpty
	public Integer document;

	@Size(255)
	public String subject;

	@Size(255)
	public String recipient;

	@Decimal(2)
	public BigDecimal value;

	public Integer attachments;
}
