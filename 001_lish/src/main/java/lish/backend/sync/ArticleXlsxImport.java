/*
 * Imports articles from a spreadsheet in two steps. imprt reads the header and all non-blank rows
 * into plain string lists. One SaveArticlesTransaction then maps each header to an Article or
 * ArticleBase property and writes every row. Rows are matched to stored articles by the number
 * column, and the base is always saved before the article that refers to it.
 */
package lish.backend.sync;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import lish.backend.common.NextNumberTransaction;
import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleUnit;
import lish.model.admin.Settings;
import lish.model.common.Numbering;
import lish.model.finance.Account;

import org.dhatim.fastexcel.reader.ReadableWorkbook;
import org.dhatim.fastexcel.reader.Row;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.StringUtils;

/**
 * Articles from the first sheet of an Excel file. The first row names the fields of the article
 * (e.g. number, name, variant, barcode, price, purchasePrice) or of its base (e.g. description,
 * articleGroup). A row whose number is already stored updates that article, the others become new
 * articles.
 */
public class ArticleXlsxImport extends FileImport {

	public ArticleXlsxImport() {
		super("Artikel (Excel)");
	}

	@Override
	public int relevance(String fileName, String firstLine) {
		if (!hasExtension(fileName, ".xlsx")) {
			return 0;
		}
		// Only .xlsx files are taken; the score is higher when any comma-separated part of
		// firstLine names a known property.
		return firstLine != null && List.of(firstLine.split(",")).stream().anyMatch(column -> property(column.strip()) != null) ? 10 : 1;
	}

	@Override
	public void imprt(Frontend.NamedFile file) throws IOException {
		List<String> columns = new ArrayList<>();
		List<List<String>> values = new ArrayList<>();
		try (ReadableWorkbook workbook = new ReadableWorkbook(file.getInputStream()); Stream<Row> rows = workbook.getFirstSheet().openStream()) {
			Iterator<Row> iterator = rows.iterator();
			// The first row is the header, and its cell count fixes how many values each data row
			// gets; an empty sheet makes next() throw.
			Row header = iterator.next();
			for (int i = 0; i < header.getCellCount(); i++) {
				columns.add(header.getCellText(i).strip());
			}
			while (iterator.hasNext()) {
				Row row = iterator.next();
				List<String> rowValues = new ArrayList<>();
				for (int i = 0; i < columns.size(); i++) {
					// Short rows are padded with null so that every row lines up with the columns.
					rowValues.add(i < row.getCellCount() ? row.getCellText(i) : null);
				}
				// Rows with only blank cells are dropped and are not counted either.
				if (rowValues.stream().anyMatch(value -> !StringUtils.isBlank(value))) {
					values.add(rowValues);
				}
			}
		}
		int count = Backend.execute(new SaveArticlesTransaction(columns, values));
		Frontend.showMessage(count + " Artikel importiert");
	}

	// a column is a field of the article or of its base
	static Property property(String column) {
		// id is never mapped, so a sheet can't set ids.
		if (column.equalsIgnoreCase("id")) {
			return null;
		}
		// Article is searched before ArticleBase, so a name present in both goes to the article.
		// Case is ignored, so PurchasePrice matches purchasePrice.
		for (Class<?> clazz : List.of(Article.class, ArticleBase.class)) {
			for (Property property : Properties.getProperties(clazz).values()) {
				if (property.getName().equalsIgnoreCase(column)) {
					return property;
				}
			}
		}
		return null;
	}

	static class SaveArticlesTransaction implements Transaction<Integer> {
		private static final long serialVersionUID = 1L;

		private final List<String> columns;
		private final List<List<String>> values;

		SaveArticlesTransaction(List<String> columns, List<List<String>> values) {
			this.columns = columns;
			this.values = values;
		}

		@Override
		public Integer execute() {
			List<Property> properties = columns.stream().map(ArticleXlsxImport::property).toList();
			// This is -1 when there is no number column (indexOf(null)), and then every row
			// becomes a new article.
			int numberColumn = columns.indexOf(columns.stream().filter(c -> c.equalsIgnoreCase(Article.$.number)).findFirst().orElse(null));
			for (List<String> rowValues : values) {
				String number = numberColumn >= 0 ? rowValues.get(numberColumn) : null;
				// The number is stripped before the lookup, and the first stored article with that
				// number is taken.
				Article article = !StringUtils.isBlank(number) ? repository().find(Article.class, By.field(Article.$.number, number.strip())).stream().findFirst().orElse(null) : null;
				if (article == null) {
					// newArticle draws a number from the numbering before the row's cells are
					// applied.
					article = newArticle();
				}
				for (int i = 0; i < properties.size(); i++) {
					Property property = properties.get(i);
					if (property != null) {
						// Columns without a property are skipped; each value goes to the base or
						// to the article according to the property's declaring class.
						setValue(property.getDeclaringClass() == ArticleBase.class ? article.articleBase : article, property, rowValues.get(i));
					}
				}
				// The base goes first, so the article refers to a stored base id when it is
				// inserted or updated.
				if (article.articleBase.id == null) {
					article.articleBase.id = (Integer) insert(article.articleBase);
				} else {
					update(article.articleBase);
				}
				if (article.id == null) {
					insert(article);
				} else {
					update(article);
				}
			}
			// The count covers every non-blank row, new and updated alike.
			return values.size();
		}

		// the same start values as a new article in the editor
		private Article newArticle() {
			ArticleBase articleBase = new ArticleBase();
			articleBase.articleUnit = ArticleUnit.piece();
			articleBase.accountRevenue = Account.get().revenueArticle;
			articleBase.accountExpense = Account.get().expenseArticle;
			articleBase.vatType = Settings.get().defaultVatType;
			articleBase.vat = Settings.get().defaultVat;

			Article article = new Article();
			article.articleBase = articleBase;
			article.number = new NextNumberTransaction(Numbering.NumberType.article).execute();
			return article;
		}
	}
}
