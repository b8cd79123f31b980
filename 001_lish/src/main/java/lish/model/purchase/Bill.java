/*
 * Models an expense or supplier bill whose amounts are held in totalPositions, one
 * BillTotalPosition per account and VAT rate. The position line items are not used in any
 * calculation here. calcValues, collectValueByAccount and collectValueAndVatByTaxRate each read
 * that same list and group it differently: by rate, by account and rate, or by rate while skipping
 * empty lines. initPurchases(Purchase) links the bill to one purchase and builds the total
 * positions from that purchase's total lines. validate requires the transient toStock only when
 * hasIntake finds intake quantities on the first linked purchase.
 */
package lish.model.purchase;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import lish.frontend.document.AbstractDocumentEditor;
import lish.frontend.document.Calculation;
import lish.frontend.finance.FinancialDocument;
import lish.frontend.finance.PaymentEditor;
import lish.frontend.purchase.BillCancellationCreator;
import lish.model.admin.Settings;
import lish.model.document.BusinessDocument;
import lish.model.document.BusinessPosition;
import lish.model.document.DocumentView;
import lish.model.finance.Account;
import lish.model.finance.AccountTrx;
import lish.model.person.Person;
import lish.model.person.PersonView;
import lish.model.stock.Stock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.model.Keys;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Enabled;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;
import org.minimalj.repository.query.Criteria;
import org.minimalj.repository.sql.EmptyObjects;

@Comment("Ausgaben und Lieferantenrechnungen. Der bestimmende Betrag wird durch value festgelegt. Falls Positionen existieren sind diese nur als Hinweise anzusehen. Ansonsten kann auch nur ein PDF oder Bild zu der Ausgabe hinterlegt sein")
public class Bill extends FinancialDocument<Bill, BillPosition> implements Validation {

    public static final Bill $ = Keys.of(Bill.class);

    @Override
    public Bill getKeys() {
        return $;
    }

    @Override
    public Object getStatusKey() {
        return $.status;
    }

    @Override
    public BillPosition getPositionKeys() {
        return BillPosition.$;
    }

    @Comment("Wenn nicht bekannt ist diese Bill eine Ausgabe, keine Lieferantenrechnung")
    public PersonView supplier;

    public transient Frontend.NamedFile file;

    @Size(50_000)
    public byte[] preview;

    @NotEmpty
    public transient Boolean mapToPurchasePositions = false;

    public enum PurchasePositionsMode {
        newPurchase,
        existingPurchase,
        existingPurchases,
    }

    @NotEmpty
    public transient PurchasePositionsMode purchasePositionsMode = PurchasePositionsMode.newPurchase;

    @Comment("Ausgaben könnten auf mehreren Einkäufen basieren (Lieferant hat Sammelrechnung gemacht)."
            + " Das ist noch nicht implementiert im Frontend.")
    public List<BillPurchase> purchases;

    public transient Purchase purchase;

    // Frontend-Transient
    @Enabled("hasIntake")
    public transient Stock.StockRef toStock;

    public void from(Purchase purchase) {
        super.from(purchase);
    }

    /**
     * Replaces any existing purchase links with a single one that copies the bill's current value.
     * A later change to value is not carried over into that BillPurchase.
     */
    public void setPurchase(Purchase purchase) {
        BillPurchase billPurchase = new BillPurchase();
        billPurchase.purchase = purchase;
        billPurchase.value = this.value;
        this.purchases = new ArrayList<>();
        this.purchases.add(billPurchase);
    }

    /**
     * Link between a bill and one purchase, with the part of the bill's value assigned to it (zero
     * by default).
     */
    public static class BillPurchase {
        public static final BillPurchase $ = Keys.of(BillPurchase.class);

        @NotEmpty
        public Purchase purchase;

        @Decimal(2)
        @NotEmpty(zeroAllowed = true)
        public BigDecimal value = BigDecimal.ZERO;

        @NotEmpty
        public transient Boolean imported = false;

        /**
         * Discards any purchase already set and creates a new closed purchase with one article
         * position numbered 1. The add below relies on init() having created the positions list.
         */
        public void createFirstPurchasePosition() {
            purchase = new Purchase();
            purchase.status = Purchase.PurchaseStatus.closed;
            purchase.init();
            PurchasePosition purchasePosition = new PurchasePosition();
            purchasePosition.type = BusinessPosition.PositionType.article;
            purchasePosition.purchase = purchase;
            purchasePosition.pos = 1;
            purchase.positions.add(purchasePosition);
        }

    }

    public Bill() {
    }

    @Override
    public Criteria getPersonCriteria() {
        return Person.SUPPLIER;
    }

    @Override
    public PersonView getPerson() {
        return supplier;
    }

    @Override
    public void setPerson(PersonView person) {
        supplier = person;
    }

    /**
     * Payment and cancellation actions are offered only when accounting is not external; otherwise
     * the bill gets no actions here.
     */
    @Override
    public void getActions(ActionGroup actions) {
        if (!Settings.get().externalAccounting()) {
            actions.add(new PaymentEditor());
            actions.add(new BillCancellationCreator());
        }
    }

    @Override
    public boolean showVat() {
        return true;
    }

    @Override
    public boolean valueEnabled() {
        return true;
    }

    /**
     * The VAT part is shown only once a bill value has been entered.
     */
    public boolean vatVisible() {
        return !EmptyObjects.isEmpty(value);
    }

    @Override
    public AbstractDocumentEditor<Bill, BillPosition> createEditor() {
        return null;
    }

    /**
     * Related documents are the purchases and intakes of this bill.
     */
    @Override
    public void loadRelatedDocuments(ArrayList<DocumentView> relatedDocuments) {
        loadRelatedDocuments(relatedDocuments, Purchase.class, Intake.class);
    }

    /**
     * Source of every amount calculation in this class; while it is empty, all sums come out as
     * zero and the maps come out empty.
     */
    public List<BillTotalPosition> totalPositions = new ArrayList<>();

    @Override
    public BusinessDocument.DocumentValues calcValues() {
        // LinkedHashMap keeps the rates in the order they first appear. Example: lines (19%, 100
        // net, 119 gross) and (7%, 50 net, 53.50 gross) give VAT 19 + 3.50 = 22.50, a gross total
        // of 172.50 and a net total of 172.50 - 22.50 = 150.
        LinkedHashMap<BigDecimal, BusinessDocument.ValueAndVat> valueAndVatByTaxRate = new LinkedHashMap<>();
        BigDecimal totalVat = BigDecimal.ZERO;
        BigDecimal totalValueInclVat = BigDecimal.ZERO;
        for (BillTotalPosition totalPosition : totalPositions) {
            BigDecimal vat = totalPosition.getVat();
            // Lines with equal rates share one entry. The lookup uses BigDecimal.equals, so 7.0
            // and 7.00 end up in separate entries.
            BusinessDocument.ValueAndVat valueAndVat = valueAndVatByTaxRate.computeIfAbsent(totalPosition.vatPercent, t -> new BusinessDocument.ValueAndVat());
            valueAndVat.vat = Calculation.add(valueAndVat.vat, vat);
            valueAndVat.value = Calculation.add(valueAndVat.value, totalPosition.valueExclVat);
            totalVat = Calculation.add(totalVat, vat);
            totalValueInclVat = Calculation.add(totalValueInclVat, totalPosition.valueInclVat);
        }
        return new BusinessDocument.DocumentValues(Calculation.subtract(totalValueInclVat, totalVat), valueAndVatByTaxRate, totalVat,
                totalValueInclVat, BigDecimal.ZERO, BigDecimal.ONE);
    }

    /**
     * Sums net values per account and rate pair using a linear search of the result list. Example:
     * two lines on the same account at 8.1% with 40 and 60 net give one entry of 100.
     */
    @Override
    public List<BusinessDocument.ValueByAccountAndVatPercent> collectValueByAccount(@Nullable BigDecimal fixVatPercent) {
        List<BusinessDocument.ValueByAccountAndVatPercent> result = new ArrayList<>();
        for (BillTotalPosition totalPosition : totalPositions) {
            BigDecimal value = totalPosition.valueExclVat;
            BusinessDocument.ValueByAccountAndVatPercent existing = null;
            for (BusinessDocument.ValueByAccountAndVatPercent entry : result) {
                if (entry.equals(totalPosition.account, totalPosition.vatPercent)) {
                    existing = entry;
                    break;
                }
            }
            if (existing != null) {
                existing.value = existing.value.add(value);
            }else {
                result.add(new BusinessDocument.ValueByAccountAndVatPercent(totalPosition.account, totalPosition.vatPercent, value));
            }
        }
        return result;
    }
    
    @Override
    public LinkedHashMap<BigDecimal, BusinessDocument.ValueAndVat> collectValueAndVatByTaxRate(BigDecimal reductionFactor,
            BigDecimal fixVatPercent) {
        // compareTo is used, so 1 and 1.00 are both accepted; any other factor throws, because
        // bill amounts are taken as entered and never reduced.
        if (reductionFactor.compareTo(BigDecimal.ONE) != 0) {
            throw new IllegalArgumentException("Ungültige Berechnung bei Lieferantenrechnung (reductionFactor)");
        }
        LinkedHashMap<BigDecimal, BusinessDocument.ValueAndVat> result = new LinkedHashMap<>();
        for (BillTotalPosition p : totalPositions) {
            // Unlike calcValues, lines without a gross amount are left out here.
            if (EmptyObjects.isEmpty(p.valueInclVat)) {
                continue;
            }
            BigDecimal taxRate = p.vatPercent;
            BigDecimal vat = p.getVat();
            BigDecimal value = p.valueExclVat;
            BusinessDocument.ValueAndVat valueAndVat = result.get(taxRate);
            if (valueAndVat == null) {
                valueAndVat = new BusinessDocument.ValueAndVat();
                valueAndVat.value = value;
                valueAndVat.vat = vat;
            } else {
                valueAndVat.value = valueAndVat.value.add(value);
                valueAndVat.vat = valueAndVat.vat.add(vat);
            }
            // For an existing rate this put replaces the key with itself, so the rate keeps its
            // original position in the map.
            result.put(taxRate, valueAndVat);
        }
        return result;
    }

    /**
     * Bookings for this document use the bill-specific transaction types and the vatVorsteuer
     * account below.
     */
    @Override
    public AccountTrx.AccountTrxType getAccountTrxType() {
        return AccountTrx.AccountTrxType.bill;
    }

    @Override
    public @NotNull AccountTrx.AccountTrxType getVatAccountTrxType() {
        return AccountTrx.AccountTrxType.billVat;
    }

    @Override
    public @NotNull Account getAccountVat() {
        return Account.get().vatVorsteuer;
    }

    @Override
    public AccountTrx.AccountTrxType getPaymentAccountTrxType() {
        return AccountTrx.AccountTrxType.billPayment;
    }

    @Override
    public List<ValidationMessage> validate() {
        // toStock is required only when intake quantities exist; null means no validation
        // messages.
        if (hasIntake() && toStock == null)
            return List.of(Validation.createEmptyValidationMessage($.toStock));
        return null;
    }

    // Zur Übernahme von Purchase
    public void initPurchases(Purchase purchase) {
        // Unlike setPurchase, the link keeps the default value of zero. Address and email are
        // taken over from the purchase.
        BillPurchase billPurchase = new BillPurchase();
        billPurchase.purchase = purchase;
        this.purchases = new ArrayList<>();
        this.purchases.add(billPurchase);
        address = purchase.address;
        email = purchase.email;
        List<BusinessDocument.TotalLine> totalLines = purchase.getTotalLines();
        // Each purchase total line becomes one bill total position with the same net and gross
        // amounts.
        if (!totalLines.isEmpty()) {
            for (BusinessDocument.TotalLine totalLine : totalLines) {
                BillTotalPosition position = new BillTotalPosition();
                position.bill = this;
                position.valueExclVat = totalLine.totalExclVat;
                position.valueInclVat = totalLine.totalInclVat;
                // der vatPercent wird aus den Beträgen der Total-Zeile errechnet
                BigDecimal vat = Calculation.subtract(totalLine.totalInclVat, totalLine.totalExclVat);
                // When the difference or either total counts as empty, the rate is set to zero
                // instead of calling calcVatPercent. Example: gross 119 and net 100 give vat 19,
                // so the call is calcVatPercent(119, 19).
                if (EmptyObjects.isEmpty(vat) || EmptyObjects.isEmpty(totalLine.totalInclVat) || EmptyObjects.isEmpty(totalLine.totalExclVat)) {
                    position.vatPercent = BigDecimal.ZERO;
                } else {
                    position.vatPercent = Calculation.calcVatPercent(totalLine.totalInclVat, vat);
                }
                totalPositions.add(position);
            }
        } else {
            // A purchase without total lines still leaves the bill with one empty total position
            // to fill in.
            initTotalPosition();
        }
    }

    /**
     * Appends a link to a new closed purchase. Unlike the other overload, this expects purchases
     * to be non-null already.
     */
    public void initPurchases() {
        BillPurchase billPurchase = new BillPurchase();
        billPurchase.createFirstPurchasePosition();
        purchases.add(billPurchase);
    }

    /**
     * The back-reference to this bill is set so the position knows its owner.
     */
    public void initTotalPosition() {
        BillTotalPosition position = new BillTotalPosition();
        position.bill = this;
        totalPositions.add(position);
    }

    /**
     * Only the first linked purchase is inspected, and its purchase must be non-null. The result
     * is true as soon as any of its positions has a non-empty qtyIntake.
     */
    public boolean hasIntake() {
        return purchases != null
                && !purchases.isEmpty()
                && purchases.get(0).purchase.positions != null
                && purchases.get(0).purchase.positions.stream()
                    .anyMatch(p -> !EmptyObjects.isEmpty(p.qtyIntake));
    }

}
