/*
 * Decides whether a document's positions refer to any article whose name is shared with another
 * article of the same articleBase. With an SQL repository one COUNT query joins the positions to
 * their articles, directly for business documents and through the sale position for deliveries.
 * Otherwise the document is read and each article is counted with repository criteria. Other
 * document types yield true.
 */
package lish.backend.document;

import java.util.stream.Stream;

import lish.model.article.Article;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.sale.Delivery;
import lish.model.sale.DeliveryPosition;
import lish.model.sale.SalePosition;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.repository.query.By;
import org.minimalj.repository.sql.SqlRepository;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.ClassHolder;

@Comment("Prüft ob bei einem Document die Variation - Spalte bei den Artikel eingeblendet werden soll. "
		+ "Das ist dann der Fall, wenn der Name eines Artikels nicht eindeutig ist.")
public record DocumentVariationsTransaction(ClassHolder<? extends Document> clazz, Integer id) implements Transaction<Boolean> {
	
	@Override
	public Boolean execute() {
		if (repository() instanceof SqlRepository) {
			@SuppressWarnings("unchecked")
			Document<?, ?> $ = Keys.of(clazz.getClazz());
			// Position key of the document type; its class names the positions table.
			DocumentPosition<?, ?> pos$ = $.getPositionKeys();
			
			String query = "SELECT COUNT(*) FROM " + $(pos$.getClass()) +
					" p, " + $(Article.class) + " a";
			
			if ($ instanceof BusinessDocument) {
				query += " WHERE p." + $($.getPositionKeys().getDocument()) + " = ? AND " +
						"p." + $(((BusinessPosition) pos$).article) + " = a.id";
			} else if ($ instanceof Delivery) {
				query += ", " + $(SalePosition.class) + " sp" +
						" WHERE p." + $(DeliveryPosition.$.delivery) + " =  ? AND " +
						"p." + $(DeliveryPosition.$.salePosition) + " = sp.id AND " +
						"sp." + $(SalePosition.$.article) + " = a.id";
			} else {
				// Types without an article link show the column.
				return true;
			}

			// The subquery counts the article itself too, so it exceeds 1 only if another article
			// shares both articleBase and name.
			query = query + " AND (SELECT COUNT(*) FROM " + $(Article.class) + " a2" +
					" WHERE a2." + $(Article.$.articleBase) + " = a." + $(Article.$.articleBase) + " AND" +
					" a2." + $(Article.$.name) + " = a." + $(Article.$.name) + ") > 1";

			// The document id fills the single placeholder; a null count is treated as no match.
			Integer result = ((SqlRepository) repository()).execute(Integer.class, query, id);
			return result != null && result > 0;
		} else {
			Document<?, ?> document = repository().read(clazz.getClazz(), id);
			Stream<? extends BusinessPosition.PositionArticle> articles;
			if (document instanceof BusinessDocument<?, ?>) {
				articles = ((BusinessDocument<?, ?>) document).positions.stream().map(p -> p.article);
			} else if (document instanceof Delivery) {
				articles = ((Delivery) document).positions.stream().map(p -> p.salePosition).filter(p -> p != null).map(p -> p.article);
			} else {
				return true;
			}

			// As in the SQL, an article counts as ambiguous only within its articleBase.
			return articles.anyMatch(a -> a != null && repository().count(Article.class, By.field(Article.$.name, a.name).and(By.field(Article.$.articleBase, a.articleBase))) > 1);
		}
	}
}
