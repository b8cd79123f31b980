/*
 * Models a relocation document that moves articles from one stock to another, built on the shared
 * document base with RelocationPosition as its line type. A new relocation starts open. Its own
 * status is mapped to and from the general document status, and it has no person attached. It is
 * shown through a RelocationPage.
 */
package lish.model.stock;

import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.stock.RelocationPage;
import lish.model.admin.User;
import lish.model.document.Document;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.PersonView;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.repository.query.Criteria;
import org.minimalj.util.resources.Resources;

public class Relocation extends Document<Relocation, RelocationPosition> {

	/**
	 * Key object used to name fields in queries, status lookups and validation messages.
	 */
	public static final Relocation $ = Keys.of(Relocation.class);

	@NotEmpty
	public RelocationStatus status;
	@NotEmpty
	public Stock.StockRef fromStock;
	@NotEmpty
	public Stock.StockRef toStock;
	public User user;
	
	public static enum RelocationStatus implements Rendering {
		open,
		processing,
		closed;
		
		@Override
		public CharSequence render() {
			// Reuses the DocumentStatus resource keys, so closed renders the text stored under
			// DocumentStatus.closed.
			return Resources.getString(DocumentStatus.class.getSimpleName() + "." + name());
		}
	}
	
	@Override
	public void init() {
		super.init();
		this.status = RelocationStatus.open;
	}
	
	@Override
	public Relocation getKeys() {
		return $;
	}
	
	@Override
	public RelocationPosition getPositionKeys() {
		return RelocationPosition.$;
	}
	
	@Override
	public Object getStatusKey() {
		return $.status;
	}

	@Override
	public DocumentStatus getDocumentStatus() {
		// On the key object the status is exposed as a method key named documentStatus, so it can
		// be referred to in queries. On a real instance it is derived from status.
		if (Keys.isKeyObject(this)) {
			return Keys.methodOf(this, "documentStatus");
		}
		return DocumentStatus.get(status); 
	}

	@Override
	public void setDocumentStatus(DocumentStatus status) {
		// Converts the general status back to a RelocationStatus through the relocation status
		// map.
		this.status = DocumentStatus.set(status, DocumentStatus.MAP_RELOCATION_STATUS);
	}

	@Override
	public PersonView getPerson() {
		return null;
	}

	@Override
	public void setPerson(PersonView person) {
		// do nothing		
	}

	@Override
	public Criteria getPersonCriteria() {
		return null;
	}
	
	@Override
	public AbstractDocumentEditor<Relocation, RelocationPosition> createEditor() {
		return null;
	}
	
	@Override
	public RelocationPage createPage(List<DocumentView> allDocuments) {
		return new RelocationPage(this, allDocuments);
	}
}
