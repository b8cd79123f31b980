/*
 * Imports articles from a JSON document in a single transaction, in a fixed order: the code lists
 * (brands, groups, sales categories, VAT), then the article bases, then the articles, then the
 * articles' parts. Each entity's id in the file is recorded against its id here in a per-class
 * map. Later references are resolved through that map, which is why referenced entities must be
 * imported before the entities that refer to them. Values are converted from JSON types to field
 * types by reflection over the model's properties.
 */
package lish.backend.sync;

import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lish.model.article.Article;
import lish.model.article.ArticleBase;
import lish.model.article.ArticleBrand;
import lish.model.article.ArticleGroup;
import lish.model.article.SalesCategory;
import lish.model.finance.Vat;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.transaction.Transaction;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

/**
 * Reads back the articles that the article table exports as JSON (EntityJsonWriter): the code
 * lists, the article bases and the articles. Codes are matched by name, articles by number and
 * variant; what is not found is stored new. References to other entities that don't exist here
 * are left empty.
 */
public class ArticleImport extends FileImport {

	public ArticleImport() {
		super("Artikel (JSON)");
	}

	@Override
	public int relevance(String fileName, String firstLine) {
		// Non-JSON files are refused, and a JSON file named articles_… scores above any other JSON
		// file.
		if (!hasExtension(fileName, ".json")) {
			return 0;
		}
		return fileName.startsWith("articles_") ? 10 : 1;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void imprt(Frontend.NamedFile file) throws IOException {
		Map<String, Object> content;
		try (InputStreamReader reader = new InputStreamReader(file.getInputStream(), StandardCharsets.UTF_8)) {
			// The whole document is read into memory as nested maps and lists before the
			// transaction starts.
			content = (Map<String, Object>) JsonReader.read(reader);
		}
		int count = Backend.execute(new ArticleImportTransaction(content));
		Frontend.showMessage(count + " Artikel importiert");
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	static class ArticleImportTransaction implements Transaction<Integer> {
		private static final long serialVersionUID = 1L;

		private final Map<String, Object> content;

		// the ids in the file mapped to the ids here, by entity class
		private final Map<Class<?>, Map<Object, Object>> ids = new HashMap<>();

		ArticleImportTransaction(Map<String, Object> content) {
			this.content = content;
		}

		@Override
		public Integer execute() {
			importCodes(ArticleBrand.class, "articleBrandList", (code, existing) -> Objects.equals(code.name, existing.name));
			importCodes(ArticleGroup.class, "articleGroupList", (code, existing) -> Objects.equals(code.name, existing.name));
			importCodes(SalesCategory.class, "salesCategoryList", (code, existing) -> Objects.equals(code.name, existing.name));
			// VAT entries match only when description and country are both equal; the other codes
			// match by name alone.
			importCodes(Vat.class, "vatList", (code, existing) -> Objects.equals(code.description, existing.description) && Objects.equals(code.country, existing.country));

			List<Map<String, Object>> articleMaps = list("articleList");
			for (Map<String, Object> baseMap : list("articleBaseList")) {
				ArticleBase articleBase = toObject(baseMap, ArticleBase.class);
				// a base of which an article is stored already is that article's base
				articleMaps.stream().filter(a -> Objects.equals(a.get("articleBase"), baseMap.get("id"))).map(a -> findArticle((String) a.get("number"), (String) a.get("variant")))
						.filter(Objects::nonNull).findFirst().ifPresent(existing -> articleBase.id = existing.articleBase.id);
				// If no stored article points to this base, the base is inserted as new; otherwise
				// the stored base is overwritten with the file's values.
				if (articleBase.id == null) {
					articleBase.id = (Integer) insert(articleBase);
				} else {
					update(articleBase);
				}
				// The mapping is recorded before any article is read, so an article's articleBase
				// reference resolves to this id.
				ids(ArticleBase.class).put(baseMap.get("id"), articleBase.id);
			}

			// the parts refer to other articles, so they are set when all articles are stored
			List<Article> articles = new ArrayList<>();
			for (Map<String, Object> articleMap : articleMaps) {
				// Parts are removed from a copy because they may refer to articles not yet stored,
				// for which reference() would find no mapping.
				Map<String, Object> withoutParts = new HashMap<>(articleMap);
				withoutParts.remove("parts");
				Article article = toObject(withoutParts, Article.class);
				Article existing = findArticle(article.number, article.variant);
				// A matched article keeps its stored id and is overwritten with the file's values.
				if (existing != null) {
					article.id = existing.id;
					update(article);
				} else {
					article.id = (Integer) insert(article);
				}
				ids(Article.class).put(articleMap.get("id"), article.id);
				articles.add(article);
			}
			// Index i still pairs each map with its article, because the first loop added exactly
			// one article per map, in order.
			for (int i = 0; i < articles.size(); i++) {
				List<Map<String, Object>> parts = (List<Map<String, Object>>) articleMaps.get(i).get("parts");
				if (parts != null && !parts.isEmpty()) {
					// The article is re-read so that the update writes the stored article plus its
					// parts, now that every file id is mapped.
					Article article = read(Article.class, articles.get(i).id);
					fill(article, Map.of("parts", parts));
					update(article);
				}
			}
			return articles.size();
		}

		private <T> void importCodes(Class<T> clazz, String listName, java.util.function.BiPredicate<T, T> same) {
			List<T> existingCodes = find(clazz, By.ALL);
			for (Map<String, Object> map : list(listName)) {
				T code = toObject(map, clazz);
				// The id comes from the first existing code judged equal; otherwise the code is
				// inserted. existingCodes is loaded once, so two equal codes within the file are
				// both inserted.
				Object id = existingCodes.stream().filter(existing -> same.test(code, existing)).map(IdUtils::getId).findFirst().orElseGet(() -> insert(code));
				ids(clazz).put(map.get("id"), id);
			}
		}

		private List<Map<String, Object>> list(String name) {
			List<Map<String, Object>> list = (List<Map<String, Object>>) content.get(name);
			// A missing list counts as empty, so a file without vatList imports no VAT codes.
			return list != null ? list : List.of();
		}

		private Map<Object, Object> ids(Class<?> clazz) {
			return ids.computeIfAbsent(clazz, c -> new HashMap<>());
		}

		// the variants of an article share its number
		private Article findArticle(String number, String variant) {
			// The variant must match exactly, null included: number A1 without a variant does not
			// match a stored A1 with variant red.
			return number != null ? find(Article.class, By.field(Article.$.number, number)).stream().filter(a -> Objects.equals(a.variant, variant)).findFirst().orElse(null) : null;
		}

		// a new object without id from the map
		private <T> T toObject(Map<String, Object> map, Class<T> clazz) {
			T object = CloneHelper.newInstance(clazz);
			fill(object, map);
			// The file's id is cleared so that an insert creates a new row; callers set the id of
			// a matched row afterwards.
			if (IdUtils.hasId(clazz)) {
				IdUtils.setId(object, null);
			}
			return object;
		}

		private void fill(Object object, Map<String, Object> map) {
			for (Property property : Properties.getProperties(object.getClass()).values()) {
				Object value = map.get(property.getName());
				// Absent values and final properties that are not collections are not set. A final
				// property given as a map is filled in place, so the object the owner already
				// holds is kept.
				if (value == null || property.isFinal() && !(value instanceof Collection)) {
					if (value instanceof Map valueMap) {
						fill(property.getValue(object), valueMap);
					}
					continue;
				}
				// For collections the element class is passed along, so that each element is
				// converted on its own.
				property.setValue(object, value(value, property.getClazz(), value instanceof Collection ? property.getGenericClass() : null));
			}
		}

		private Object value(Object value, Class<?> clazz, Class<?> elementClass) {
			if (value instanceof Collection<?> collection) {
				List list = new ArrayList<>();
				for (Object element : collection) {
					list.add(value(element, elementClass, null));
				}
				return list;
			} else if (value instanceof Map map) {
				Object object = CloneHelper.newInstance(clazz);
				fill(object, map);
				return object;
			} else if (IdUtils.hasId(clazz)) {
				return reference(clazz, value);
			} else if (clazz == Integer.class) {
				return ((Number) value).intValue();
			} else if (clazz == Long.class) {
				return ((Number) value).longValue();
			} else if (clazz == BigDecimal.class) {
				// The value is built from its text, so both the string "12.50" and a JSON number
				// convert.
				return new BigDecimal(value.toString());
			} else if (clazz == byte[].class) {
				// Byte arrays are carried as Base64 text in the file.
				return Base64.getDecoder().decode((String) value);
			} else if (value instanceof String string) {
				return FieldUtils.parse(string, (Class) clazz);
			} else {
				return value;
			}
		}

		/**
		 * An entity of the file is referenced by its new id, other entities only if they exist
		 * here.
		 */
		private Object reference(Class<?> clazz, Object id) {
			// Ids are looked up under the resolved entity class, so a reference held through a
			// view class finds the ids recorded for its entity.
			Class<?> entityClass = ViewUtils.resolve(clazz);
			Map<Object, Object> mappedIds = ids.get(entityClass);
			// Example: an id 7 in the file that was imported as 12 reads entity 12.
			if (mappedIds != null && mappedIds.containsKey(id)) {
				id = mappedIds.get(id);
			} else if (id instanceof Number number && IdUtils.getIdClass(entityClass) == Integer.class) {
				id = number.intValue();
			}
			return read(clazz, id);
		}
	}
}
