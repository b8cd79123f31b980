package lish.model.sale;

/**
 * Who brings the goods and who pays the transport (Lieferbedingung) of a delivery.
 */
public enum DeliveryCondition {
	// der Kunde holt ab
	pickup,
	// Versand, Transportkosten zu Lasten des Kunden
	shipping,
	// Versand frei Haus
	freeShipping;
}
