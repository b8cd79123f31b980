package lish.frontend.article;

import java.util.Comparator;
import java.util.List;

import lish.frontend.stock.ExtractPackageEditor;
import lish.frontend.stock.RelocationEditor;
import lish.model.article.Article;
import lish.model.document.BusinessPosition;
import lish.model.sale.StockQtySelection;
import lish.model.stock.Relocation;
import lish.model.stock.RelocationPosition;
import lish.model.stock.StockQty;
import lish.model.stock.StockQtyView;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.repository.query.By;

/**
 * The stock: the quantity of each article (and charge) on each place. From here quantities are
 * moved to another place or packages are unpacked.
 */
public class StockQtyTablePage extends TablePage<StockQty> {

	@Override
	protected Object[] getColumns() {
		return new Object[] { StockQty.$.article.number, StockQty.$.article.name, StockQty.$.article.variant, StockQty.$.stock.getStock(), StockQty.$.stock, StockQty.$.articleCharge, StockQty.$.qty };
	}

	@Override
	protected List<StockQty> load() {
		List<StockQty> stockQtys = Backend.find(StockQty.class, By.ALL);
		// Sorted by number with nulls last, then by variant with nulls first, then by place name
		// with nulls last. Every row must have an article and a place, otherwise the sort throws.
		return stockQtys.stream().sorted(Comparator.comparing((StockQty sq) -> sq.article.number, Comparator.nullsLast(Comparator.naturalOrder()))
				.thenComparing(sq -> sq.article.variant, Comparator.nullsFirst(Comparator.naturalOrder()))
				.thenComparing(sq -> sq.stock.name, Comparator.nullsLast(Comparator.naturalOrder()))).toList();
	}

	@Override
	protected boolean allowMultiselect() {
		// Several rows can be selected so that one relocation can move them all.
		return true;
	}

	@Override
	public List<Action> getTableActions() {
		return List.of(new RelocationAction(), new ExtractPackageAction());
	}

	/**
	 * Moves the selected quantities to another place. They must lie in the same stock, as a
	 * relocation leaves from one stock.
	 */
	public static class RelocationAction extends AbstractObjectsAction<StockQty> {

		@Override
		protected boolean accept(List<StockQty> stockQtys) {
			// An empty selection, a row without a stock, or rows from different stocks all disable
			// the action.
			return !stockQtys.isEmpty() && stockQtys.stream().allMatch(sq -> sq.getStock() != null)
					&& stockQtys.stream().map(sq -> sq.getStock().id).distinct().count() == 1;
		}

		@Override
		public void run() {
			Relocation relocation = new Relocation();
			relocation.init();
			// The relocation is booked when it is saved, so the list shows the moved quantities
			// at once; an open relocation would book nothing.
			relocation.status = Relocation.RelocationStatus.closed;
			// accept ensures all rows share this stock, so the first row stands for all of them.
			relocation.fromStock = getSelectedObjects().get(0).getStock();
			for (StockQty stockQty : getSelectedObjects()) {
				RelocationPosition position = new RelocationPosition();
				position.relocation = relocation;
				// Positions are numbered from 1 in the order the rows were selected.
				position.pos = relocation.positions.size() + 1;
				position.article = Backend.read(BusinessPosition.PositionArticle.class, stockQty.article.id);
				position.fromStock = stockQty.stock;
				position.articleCharge = stockQty.articleCharge;
				// the selected row is the source, so it is the only choice
				stockQty.positionArticle = position.article;
				position.stockQtySelection = new StockQtySelection(stockQty, List.of(stockQty));
				relocation.positions.add(position);
			}
			// The finished listener is always called with null, whatever the editor returns.
			new RelocationEditor(relocation).run(result -> getFinishedListener().accept(null));
		}
	}

	/**
	 * Unpacks a package on a place into the pieces of its content.
	 */
	public static class ExtractPackageAction extends AbstractObjectAction<StockQty> {

		@Override
		protected boolean accept(StockQty stockQty) {
			// The article is read to learn whether it is a package; this read happens on every
			// check of the selection.
			return stockQty != null && Backend.read(Article.class, stockQty.article.id).isPackage();
		}

		@Override
		public void run() {
			StockQty stockQty = getSelectedObject();
			StockQtyView stockQtyView = new StockQtyView();
			stockQtyView.id = stockQty.id;
			stockQtyView.qty = stockQty.qty;
			// chargeId stays null for quantities without a charge.
			stockQtyView.chargeId = stockQty.articleCharge != null ? stockQty.articleCharge.id : null;
			new ExtractPackageEditor(stockQtyView).run(result -> getFinishedListener().accept(null));
		}
	}

}
