package lish.frontend.article;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lish.LisheaneTest;
import lish.WebClient;
import lish.model.article.Article;
import lish.model.stock.Stock;
import lish.model.stock.StockQty;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.impl.json.JsonReader;
import org.minimalj.repository.query.By;

public class ArticleJobsTest extends LisheaneTest {
	static {
		System.setProperty("MjDevMode", "true");
	}

	@BeforeAll
	public static void createPlace() {
		Stock place = new Stock();
		place.name = "Regal";
		place.type = Stock.StockType.place;
		place.stock = Backend.find(Stock.StockRef.class, By.ALL).get(0);
		Backend.insert(place);
	}

	@Test
	public void createArticleWithTwoVariantsAndService() {
		Client client = new Client().login();
		client.open("/articles");
		newArticle(client, "article");
		String save = client.last("Ok");
		client.choose("'ArticleBase.stockHandling'", "qty");
		client.set("'ArticleBase.description'", "Baumwolle");
		client.set("'Article.name'", "T-Shirt").set("'Article.variant'", "rot").set("'Article.price'", "25");
		stockPerPlace(client, "3", "2");
		client.click("'AddVariantAction'").set("'Article.variant'", "blau");
		stockPerPlace(client, "4", null);
		client.activate(save);
		// the wizard after saving: do nothing more
		client.activate(client.last("Ok"));

		List<Article> shirts = Backend.find(Article.class, By.field(Article.$.name, "T-Shirt"));
		assertEquals(2, shirts.size());
		assertEquals(shirts.get(0).articleBase.id, shirts.get(1).articleBase.id);
		assertEquals(0, new BigDecimal("25").compareTo(shirts.get(1).price));
		assertEquals("3 Lager, 2 Regal", stock("rot"));
		assertEquals("4 Lager", stock("blau"));

		// the list's filter shows one row of an article with variants
		client.open("/articles");
		assertEquals(2, client.output().split("\"T-Shirt\"").length - 1);
		client.set("'ArticleFilter.hideVariants'", true);
		assertEquals(1, client.output().split("\"T-Shirt\"").length - 1);

		newArticle(client, "service");
		client.set("'Article.name'", "Beratung").set("'Article.price'", "120").activate(client.last("Ok"));
		Article service = Backend.findFirst(Article.class, By.field(Article.$.name, "Beratung"));
		assertEquals("service", service.articleBase.type.name());
	}

	@Test
	public void editArticleAndServiceOnTheirPage() {
		Client client = new Client().login();
		Article hose = create(client, "article", "Hose", "80", "5");
		client.open("/article/" + hose.id);
		assertTrue(client.output().contains("Lager: 5 Stk."), "stock on the page");

		client.click("'ArticleEditAction'");
		// a weight without unit is taken as grams and must be whole: refused, nothing is stored
		client.set("'Article.name'", "Jeans").set("'Article.weight'", "0.6");
		assertTrue(client.output().contains("'Article.weight' ungültig"), client.output());
		client.activate(client.last("Ok"));
		assertEquals("Hose", Backend.read(Article.class, hose.id).name);
		client.set("'Article.weight'", "0.6 kg").activate(client.last("Ok"));
		assertEquals("Jeans", Backend.read(Article.class, hose.id).name);
		assertEquals(600, Backend.read(Article.class, hose.id).weight);
		assertTrue(client.output().contains("Jeans") && client.output().contains("600 g"), "the page shows the edited article");

		// the price list: from 10 pieces 70
		client.click("'Article' bearbeiten");
		client.change(client.input("'ArticlePrice.minQty'"), "10").set("'ArticlePrice.price'", "70").activate(client.last("Ok"));
		Article jeans = Backend.read(Article.class, hose.id);
		assertEquals(1, jeans.prices.size());
		assertEquals(0, new BigDecimal("70").compareTo(jeans.prices.get(0).price));
		assertEquals(0, BigDecimal.TEN.compareTo(jeans.prices.get(0).minQty));

		client.click("'DeactivateTableAction'");
		assertFalse(Backend.read(Article.class, hose.id).active);
		client.click("'ActivateTableAction'");
		assertTrue(Backend.read(Article.class, hose.id).active);

		Article service = create(client, "service", "Montage", "90", null);
		client.open("/article/" + service.id).click("'ArticleEditAction'");
		client.set("'Article.price'", "95").activate(client.last("Ok"));
		assertEquals(0, new BigDecimal("95").compareTo(Backend.read(Article.class, service.id).price));
	}

	/**
	 * Creates an article or a service by the article list's menu.
	 */
	static Article create(Client client, String type, String name, String price, String stock) {
		client.open("/articles");
		newArticle(client, type);
		String save = client.last("Ok");
		if (stock != null) {
			client.choose("'ArticleBase.stockHandling'", "qty");
			client.set("'Article.name'", name).set("'Article.price'", price);
			stockPerPlace(client, stock, null);
		} else {
			client.set("'Article.name'", name).set("'Article.price'", price);
		}
		client.activate(save);
		if (type.equals("article")) {
			client.activate(client.last("Ok"));
		}
		return Backend.findFirst(Article.class, By.field(Article.$.name, name));
	}

	static void newArticle(Client client, String type) {
		client.click("'NewArticleMenu'");
		client.choose("'NewArticleEditModel.articleType'", type);
		client.activate(client.last("Ok"));
	}

	// the initial stock of the newest article row, entered in the dialog with a row per place
	static void stockPerPlace(Client client, String lager, String regal) {
		client.send(Map.of("openLookupDialog", client.last("Lookup")));
		List<String> qtys = client.ids("'StockQty.qty'");
		String ok = client.last("Ok");
		client.change(qtys.get(qtys.size() - 2), lager);
		if (regal != null) {
			client.change(qtys.get(qtys.size() - 1), regal);
		}
		client.activate(ok);
	}

	static String stock(String variant) {
		return stock(Backend.findFirst(Article.class, By.field(Article.$.variant, variant)));
	}

	static String stock(Article article) {
		return Backend.find(StockQty.class, By.field(StockQty.$.article.id, article.id).order(StockQty.$.stock)).stream()
				.map(sq -> sq.qty.stripTrailingZeros().toPlainString() + " " + sq.stock.name).reduce((a, b) -> a + ", " + b).orElse("");
	}

	/**
	 * A web client that keeps every component it was sent, so that rows without caption and
	 * options can be found later.
	 */
	public static class Client extends WebClient {
		private List<Map<String, Object>> components;

		public Client login() {
			login("Dev", "1234");
			return this;
		}

		@Override
		public Client send(Map<String, Object> input) {
			super.send(input);
			if (components == null) {
				components = new ArrayList<>();
			}
			collect(JsonReader.read(output()), components);
			return this;
		}

		/**
		 * The ids of the components with this type or name, the newest last.
		 */
		public List<String> ids(String typeOrName) {
			return components.stream().filter(c -> typeOrName.equals(c.get("type")) || typeOrName.equals(c.get("name"))).map(c -> (String) c.get("id")).distinct().toList();
		}

		public String last(String typeOrName) {
			List<String> ids = ids(typeOrName);
			return ids.get(ids.size() - 1);
		}

		@Override
		public Client open(String path) {
			return (Client) super.open(path);
		}

		@Override
		public Client set(String caption, Object value) {
			return (Client) super.set(caption, value);
		}

		@Override
		public Client click(String text) {
			return (Client) super.click(text);
		}

		/**
		 * The text field inside the newest lookup of this caption.
		 */
		@SuppressWarnings("unchecked")
		public String input(String name) {
			for (int i = components.size() - 1; i >= 0; i--) {
				if (name.equals(components.get(i).get("name")) && components.get(i).get("input") instanceof Map<?, ?> input) {
					return (String) ((Map<String, Object>) input).get("id");
				}
			}
			throw new AssertionError(name + " not found");
		}

		public Client change(String id, Object value) {
			return send(Map.of("changedValue", Map.of(id, value)));
		}

		public Client activate(String id) {
			return send(Map.of("activatedAction", id));
		}

		/**
		 * Chooses the option with this text in the newest combo box or radio buttons of this name.
		 */
		public Client choose(String name, String text) {
			return choose(name, -1, text);
		}

		/**
		 * Chooses in the combo box of this name at this position among them, counted from the newest if negative (-1).
		 */
		@SuppressWarnings("unchecked")
		public Client choose(String name, int index, String text) {
			List<String> ids = ids(name);
			String id = ids.get(index < 0 ? ids.size() + index : index);
			for (int i = components.size() - 1; i >= 0; i--) {
				Map<String, Object> component = components.get(i);
				if (id.equals(component.get("id")) && component.get("options") instanceof Map<?, ?> options) {
					for (Map.Entry<?, ?> option : options.entrySet()) {
						if (text.equals(((Map<String, Object>) option.getValue()).get("text"))) {
							return change((String) component.get("id"), option.getKey());
						}
					}
				}
			}
			throw new AssertionError(name + ": " + text + " not found");
		}

		@SuppressWarnings("unchecked")
		private static void collect(Object object, List<Map<String, Object>> components) {
			if (object instanceof Map<?, ?> map) {
				if (map.get("id") instanceof String) {
					components.add((Map<String, Object>) map);
				}
				map.values().forEach(v -> collect(v, components));
			} else if (object instanceof List<?> list) {
				list.forEach(v -> collect(v, components));
			}
		}
	}
}
