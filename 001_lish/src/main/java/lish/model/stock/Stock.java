package lish.model.stock;

import java.util.Arrays;
import java.util.List;

import lish.model.common.Dbo;

import org.minimalj.backend.Backend;
import org.minimalj.model.Code;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.ViewUtils;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.SelfReferenceAllowed;
import org.minimalj.model.annotation.Size;
import org.minimalj.repository.query.By;
import org.minimalj.repository.query.Criteria;

/**
 * A stock (Lager) or a place in it (Lagerplatz, Wareneingang, Rüstplatz). A place belongs to the
 * stock named in the field stock. A code, so that the admin keeps the stocks and places in the
 * code tables.
 */
public class Stock extends Dbo implements Code {
	public static final Stock $ = Keys.of(Stock.class);

	public Integer id;

	@Size(255)
	@NotEmpty
	public String name;

	@NotEmpty
	public StockType type;

	@Comment("Das Lager eines Lagerplatzes. Leer bei einem Lager.")
	public StockRef stock;

	public enum StockType {
		stock, place, intake, picking;
	}

	public static boolean stocksAvailable() {
		// Counts every active entry of any type, so a single place alone makes this true.
		return Backend.count(Stock.class, $.active()) > 0;
	}

	public static boolean moreThanOneAvailable() {
		// Only entries of type stock count and places are left out. True from two active stocks
		// on.
		return Backend.count(Stock.class, $.active().and(By.field($.type, StockType.stock))) > 1;
	}

	@SelfReferenceAllowed
	public static class StockRef implements View<Stock>, Rendering {
		public static final StockRef $ = Keys.of(StockRef.class);

		public Integer id;

		@Size(255)
		public String name;

		public StockType type;

		public StockRef stock;

		public static StockRef of(Stock stock) {
			return ViewUtils.view(stock, new StockRef());
		}

		public Criteria active() {
			return Stock.$.active();
		}

		public boolean isStock() {
			return type == StockType.stock;
		}

		/**
		 * The stock itself or the stock the place belongs to; null for a place without a stock.
		 */
		public StockRef getStock() {
			// On the key object there is no data. The call instead declares a method property
			// named stock that depends on type and stock.
			if (Keys.isKeyObject(this)) {
				return Keys.methodOf(this, "stock", $.type, $.stock);
			}
			// A place taken from the code cache comes without its stock: the cache looks up the
			// stocks of its places in itself while it is still loading. The place is read again.
			if (!isStock() && stock == null) {
				// The read stock is kept in the field, so each object reads at most once.
				stock = Backend.read(StockRef.class, id).stock;
			}
			return isStock() ? this : stock;
		}

		@Override
		public String render() {
			return name;
		}

		/**
		 * Active stocks and places of the given types, all active ones without types.
		 */
		public static List<StockRef> getActives(StockType... types) {
			Criteria criteria = Stock.$.active();
			if (types.length > 0) {
				// The types are joined with or into one criteria. The reduce cannot be empty here,
				// because the length is checked above.
				Criteria typeCriteria = Arrays.stream(types).map(type -> (Criteria) By.field(Stock.$.type, type)).reduce(Criteria::or).get();
				criteria = criteria.and(typeCriteria);
			}
			return Backend.find(StockRef.class, criteria);
		}

		public static List<StockRef> getActivesInStock(StockRef stock) {
			// Matches entries whose stock field is the given one, so the places of that stock and
			// not the stock itself.
			return Backend.find(StockRef.class, Stock.$.active().and(By.field(Stock.$.stock, stock)));
		}

		/**
		 * The only active stock or place; null if there are none or several.
		 */
		public static StockRef getOnlyAvailableStock() {
			List<StockRef> stocks = getActives();
			// Places count as well, so one stock with one place gives null.
			return stocks.size() == 1 ? stocks.get(0) : null;
		}
	}
}
