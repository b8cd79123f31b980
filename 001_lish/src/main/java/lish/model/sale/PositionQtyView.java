package lish.model.sale;

import java.math.BigDecimal;

import org.minimalj.model.Keys;

/**
 * Delivered and invoiced quantity of one sale position, as read by the SalePositionProgressLoader.
 */
public class PositionQtyView {
	/**
	 * Key object: queries and views name the fields through it, as in $.qtyDelivered.
	 */
	public static final PositionQtyView $ = Keys.of(PositionQtyView.class);

	public Long positionId;

	public BigDecimal qtyDelivered;

	public BigDecimal qtyInvoiced;
}
