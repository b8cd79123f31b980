/*
 * Quantity input for a sale position that switches between a plain decimal field and a lookup
 * wrapping that field with an action to record consumption. The switch component is what the form
 * displays, and setArticle chooses its content. Recording consumption adds the consumed quantity
 * to the current value and fires a change. All value reads and writes go to the inner decimal
 * element.
 */
package lish.frontend.document;

import java.math.BigDecimal;
import java.util.List;

import lish.frontend.article.ConsumationEditor;
import lish.frontend.util.LisheaneFrontend;
import lish.model.document.BusinessPosition;
import lish.model.sale.DeliveryPosition;
import lish.model.stock.StockTrxType;

import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.form.element.AbstractFormElement;
import org.minimalj.frontend.form.element.BigDecimalFormElement;
import org.minimalj.frontend.form.element.FormElement;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.util.ChangeListener;

public class ServiceSaleQtyFormElement extends AbstractFormElement<BigDecimal> {
	/**
	 * Created as a field initializer, so it exists before the constructor body shows the decimal
	 * field in it.
	 */
	private Frontend.SwitchComponent switchComponent = Frontend.getInstance().createSwitchComponent();
	private Frontend.Input<String> lookupComponent;
	private BigDecimalFormElement bigDecimalFormElement;
	private Action consumationAction;
	private BusinessPosition.PositionArticle article;
	

	protected ServiceSaleQtyFormElement(BigDecimal key, BusinessPosition.PositionArticle article) {
		super(key);
		this.bigDecimalFormElement = new BigDecimalFormElement(key, true);
		this.switchComponent.show(bigDecimalFormElement.getComponent());
		
		this.article = article;
		ActionGroup actionGroup = new ActionGroup("");
		
		// The action is kept in a field because setArticle enables it; setArticle therefore has to
		// run after this assignment, which is why the constructor calls it last.
		actionGroup.add(consumationAction = new Action("Verbrauch erfassen") {
			@Override
			public void run() {
				ConsumationEditor consumationEditor = new ConsumationEditor(ServiceSaleQtyFormElement.this.article, StockTrxType.consumation);
				consumationEditor.run(
						trx -> {
							// The consumed quantity is added to whatever the field currently
							// holds, so several recordings accumulate.
							BigDecimal value = bigDecimalFormElement.getValue();
							value = Calculation.add(value, trx.fromQty);
							bigDecimalFormElement.setValue(value);
							// The value was set programmatically, so this element's listener is
							// notified explicitly.
							ServiceSaleQtyFormElement.this.fireChange();
						});
			}
		});
		
		LisheaneFrontend.setCssClass(bigDecimalFormElement.getComponent(), "lookupRight");
		// The lookup wraps the decimal field's own component, which is cast to a String input for
		// that.
		this.lookupComponent = Frontend.getInstance().createLookup((Frontend.Input<String>) bigDecimalFormElement.getComponent(), actionGroup);
		
		setArticle(article);
	}
	
	@Override
	public void setChangeListener(ChangeListener<FormElement<?>> changeListener) {
		super.setChangeListener(changeListener);
		// The same listener is forwarded so typing in the inner field also reports changes.
		bigDecimalFormElement.setChangeListener(changeListener);
	}

	protected String render(List<DeliveryPosition> deliveryPositions) {
		// Sums the quantities starting from zero, so an empty list renders zero; quantities 2 and
		// 3 give 5, formatted like the DeliveryPosition qty property.
		BigDecimal sum = deliveryPositions.stream().map(p -> p.qty).reduce(BigDecimal.ZERO, (a,b) -> a.add(b));
		return Rendering.toString(sum, Keys.getProperty(DeliveryPosition.$.qty));
	}
	
	@Override
	public void setValue(BigDecimal value) {
		bigDecimalFormElement.setValue(value);
	}

	@Override
	public BigDecimal getValue() {
		return bigDecimalFormElement.getValue();
	}

	@Override
	public Frontend.IComponent getComponent() {
		return switchComponent;
	}
	
	public void setArticle(BusinessPosition.PositionArticle article) {
		this.article = article;
		// Consumption can only be recorded when an article is set.
		this.consumationAction.setEnabled(article != null);
		// For a real article the field is disabled and only reachable through the lookup; a null
		// article or one whose base is not an article gets the plain editable field.
		if (article != null && article.articleBase.isArticle()) {
			this.bigDecimalFormElement.setEnabled(false);
			this.switchComponent.show(lookupComponent);
		} else {
			this.bigDecimalFormElement.setEnabled(true);
			this.switchComponent.show(bigDecimalFormElement.getComponent());
		}
	}

}
