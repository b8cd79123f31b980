/*
 * Global search page that merges articles, active persons, visible offers, sales, invoices and
 * purchases, and contacts into one table of SearchItem rows, sorted newest lastUpdate first.
 * load() runs one backend query per kind, keeps each kind's raw results in a field and maps them
 * to rows. createDetailPage later hands those same lists to detail pages so they can step through
 * the results. Contacts open an editor and reload the page instead of opening a detail page. A
 * blank or missing query switches the title to the recent variant, which RecentPageAction uses.
 */
package lish.frontend;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import lish.backend.article.ArticleLoader;
import lish.frontend.article.ArticlePage;
import lish.frontend.document.BusinessDocumentPage;
import lish.frontend.person.ContactTablePage;
import lish.frontend.person.PersonPage;
import lish.model.address.Address;
import lish.model.article.ArticleView;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.person.Contact;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.purchase.Purchase;
import lish.model.sale.Invoice;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.SearchPage;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Width;
import org.minimalj.repository.query.By;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public class LisheaneSearchPage extends SearchPage<LisheaneSearchPage.SearchItem> {

	/**
	 * Set once in the constructors and only used to choose the title.
	 */
	private final boolean isRecent;
	
	/**
	 * Hold the results of the latest load(); createDetailPage reads them, so they must be filled
	 * before a row is opened.
	 */
	protected List<PersonView> personList;
	protected List<ArticleView> articleList;
	protected List<Document<?, ?>> documentList;
	protected List<Contact> contactList;

	public LisheaneSearchPage() {
		// The no-argument variant shows fewer columns, with no description and no lastUpdate.
		super(null, new Object[] { SearchItem.$.getType(), SearchItem.$.number, SearchItem.$.name, SearchItem.$.value });
		isRecent = true;
	}

	public LisheaneSearchPage(String query) {
		super(query, new Object[] { SearchItem.$.getType(), SearchItem.$.number, SearchItem.$.name, SearchItem.$.description, SearchItem.$.value, SearchItem.$.lastUpdate });
		isRecent = StringUtils.isBlank(query);
	}

	@Override
	public String getTitle() {
		if (!isRecent) {
			return super.getTitle();
		} else {
			return Resources.getString(getClass().getSimpleName() + ".recent");
		}
	}
	
	public static class SearchItem {
		public static final SearchItem $ = Keys.of(SearchItem.class);

		public Object object;
		@Width(70)
		public String number;
		@Width(250)
		public String name;
		@Width(375)
		public String description;
		@Width(70)
		@Decimal(2)
		public BigDecimal value;
		@Size(5)
		public LocalDateTime lastUpdate;
		
		@Width(70)
		public String getType() {
			// Called on the key object $, this returns a method key so getType can be listed as a
			// column in the constructors.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "type");				
			}
			
			if (object instanceof Contact) {
				Contact contact = (Contact) object;
				// A contact with a specific type shows that type's text; type other, and every
				// non-contact object, show the resource name of their class.
				if (contact.type != Contact.ContactType.other) {
					return EnumUtils.getText(contact.type);
				}
			}
			return Resources.getString(object.getClass());
		}
	}
	
	@Override
	protected List<SearchItem> load(String query) {
		List<SearchItem> result = new ArrayList<>();
		
		articleList = Backend.execute(new ArticleLoader(query));
		articleList.forEach(article -> {
			SearchItem item = new SearchItem();
			item.object = article;
			item.number = article.number;
			item.name = article.name;
			item.description = article.variant;
			item.value = article.price;
			item.lastUpdate = article.lastUpdate;
			result.add(item);
		});
		
		// Only active persons are listed; persons carry no value, so that column stays empty for
		// them.
		personList = Backend.find(PersonView.class, Person.$.active().and(By.search(query)));
		personList.forEach(person -> {
			SearchItem item = new SearchItem();
			item.object = person;
			item.number = person.number;
			item.name = person.getName();
			item.description = addressAsLine(person.address);
			item.lastUpdate = person.lastUpdate;
			result.add(item);
		});

		// Rebuilt on each load from four separate queries, one per visible document kind.
		documentList = new ArrayList<>();
		documentList.addAll(Backend.find(Offer.class, Offer.$.visible().and(By.search(query))));
		documentList.addAll(Backend.find(Sale.class, Sale.$.visible().and(By.search(query))));
		documentList.addAll(Backend.find(Invoice.class, Invoice.$.visible().and(By.search(query))));
		documentList.addAll(Backend.find(Purchase.class, Purchase.$.visible().and(By.search(query))));
		documentList.forEach(document -> {
			SearchItem item = new SearchItem();
			item.object = document;
			item.number = document.number;
			if (document.getPerson() != null) {
				item.name = document.getPerson().render().toString();
			}
			item.description = document.note;
			// The value comes from a BusinessDocument or an Invoice; any other document type
			// leaves it null.
			if (document instanceof BusinessDocument<?, ?>) {
				item.value = ((BusinessDocument<?, ?>) document).value;
			} else if (document instanceof Invoice) {
				item.value = ((Invoice) document).value;
			}
			item.lastUpdate = document.lastUpdate;
			result.add(item);
		});

		contactList = Backend.find(Contact.class, By.search(query));
		contactList.forEach(contact -> {
			SearchItem item = new SearchItem();
			item.object = contact;
			// A contact shows its person's number and name, so it needs a person.
			item.number = contact.person.number;
			item.name = contact.person.getName();
			if (!StringUtils.isEmpty(contact.text)) {
				// Long texts are cut to the first 50 characters, e.g. an 80-character text shows
				// characters 0 to 49.
				if (contact.text.length() > 50) {
					item.description = contact.text.substring(0, 50);
				} else {
					item.description = contact.text;
				}
			}
			item.lastUpdate = contact.lastUpdate;
			result.add(item);
		});
		
		// Sorts newest first; Comparator.comparing throws on a null key, so every row needs a
		// lastUpdate.
		Comparator<SearchItem> comparing = Comparator.comparing(item -> item.lastUpdate);
		result.sort(comparing.reversed());
		return result;
	}

	/**
	 * Joins street and zip/city with a comma and drops empty parts, e.g. street A with an empty
	 * zip/city gives just A.
	 */
	private String addressAsLine(Address address) {
		ArrayList<String> elements = new ArrayList<>();
		elements.add(address.street);
		elements.add(address.getZipCity());
		elements.removeIf(s -> StringUtils.isEmpty(s));
		return String.join(", ", elements);
	}

	@Override
	public void action(SearchItem item) {
		// Contacts are edited in place, and the whole search is reloaded when the editor finishes.
		if (item.object instanceof Contact) {
			new ContactTablePage.ContactEditor((Contact) item.object).run(result -> refresh());
		} else {
			super.action(item);
		}
	}
	
	@Override
	protected Page createDetailPage(SearchItem item) {
		if (item.object instanceof PersonView) {
			// The row holds a PersonView; ViewUtils.viewed turns it back into the Person the
			// detail page expects.
			return new PersonPage((Person) ViewUtils.viewed((PersonView) item.object), personList, null);
		} else if (item.object instanceof ArticleView article) {
			return new ArticlePage(article, articleList);
		} else if (item.object instanceof BusinessDocument<?, ?>) {
			BusinessDocument<?, ?> document = (BusinessDocument<?, ?>) item.object;
			// Documents get an empty list, so their detail page has no neighbours to step to.
			return new BusinessDocumentPage(document, List.of());
		} else {
			return null;
		}
	}
	
	/**
	 * Keeps one blank-query page instance and reloads it on every run, so it shows the latest
	 * changes.
	 */
	public static class RecentPageAction extends Action {
		private final LisheaneSearchPage page = new LisheaneSearchPage(null);
		
		@Override
		protected String getResourceName() {
			return LisheaneSearchPage.class.getSimpleName() + ".recent";
		}
		
		@Override
		public void run() {
			page.refresh();
			Frontend.show(page);
		}
	}
}
