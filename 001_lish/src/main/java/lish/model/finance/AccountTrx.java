/*
 * Records one booking of an amount in the main currency from a debit (soll) account to a credit
 * (haben) account. Alongside it are stored the running balances of both accounts after the
 * booking, which Account reads to get a balance at a date. The type names a booking kind and, for
 * document kinds, the document class that the integer document id belongs to. The VAT rate is kept
 * as an integer, with the percent shown as that value scaled down by two decimal places.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.frontend.document.Calculation;
import lish.model.common.DboBase;
import lish.model.document.Document;
import lish.model.purchase.Bill;
import lish.model.sale.Invoice;

import org.minimalj.model.Keys;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;

@Comment("Sollte immer über AccountTransaction eingefügt werden, damit die Saldo gerechnet werden und ev ein AccountTrxCcy geschrieben wird")
public class AccountTrx {
    public static final AccountTrx $ = Keys.of(AccountTrx.class);
    
    public Long id;
    
    @NotEmpty
    public AccountTrxType type = AccountTrxType.other;
    
    /**
     * Document-related kinds carry their document class; opening, closing, manual and other carry
     * null.
     */
    public static enum AccountTrxType {
        opening, closing,
        invoice(Invoice.class), invoicePayment(Invoice.class), invoiceVat(Invoice.class),
        bill(Bill.class), billPayment(Bill.class), billVat(Bill.class),
        manual,
        other
        ;
        private Class<? extends Document<?, ?>> documentClass;

        private AccountTrxType() {
            this(null);
        }

        private AccountTrxType(Class<? extends Document<?, ?>> documentClass) {
            this.documentClass = documentClass;
        }
        
        public Class<? extends Document<?, ?>> getDocumentClass() {
            return documentClass;
        }
    }
    
    @NotEmpty
    @Comment("Das valuta Datum. Das Datum für alle Berechnungen.")
    public LocalDate date = LocalDate.now();
    
    @NotEmpty @Decimal(2) @Width(70)
    @Comment("Betrag in Hauptwährung, bei Storno negativ")
    public BigDecimal amount;
    
    @Size(255) @Width(150)
    public transient String description;
    
    @NotEmpty
    public Account sollAccount;
    
    @NotEmpty
    public Account habenAccount;
    
    @Width(250)
    public Account getOtherAccount() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "otherAccount");
        // A positive amount is seen from the soll side, so the other account is haben. A negative
        // storno amount, or zero, returns soll.
        return amount.signum() > 0 ? habenAccount : sollAccount;
    }
    
    /**
     * Balance of the soll account right after this booking; Account.getSaldo returns it when that
     * account is on the soll side.
     */
    @Decimal(2)
    @Comment("In Hauptwährung")
    public BigDecimal sollAccountSaldo;
    
    /**
     * Balance of the haben account right after this booking, read the same way for the credit
     * side.
     */
    @Decimal(2)
    @Comment("In Hauptwährung")
    public BigDecimal habenAccountSaldo;
    
    @Comment("Wenn null, dann ist Transaktion und die beteiligten Konten und der Betrag in Hauptwährung")
    public transient AccountTrxCcy accountTrxCcy;

    @Comment("Wenn null, dann ist kein Finanzinstitut involviert")
    public transient BankAccountTrx bankAccountTrx;

    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE) @Comment("Der Erstellungszeitpunkt. Nur für Auditing, nicht relevant für Berechnungen,")
    public LocalDateTime createDate;

    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_USER)
    public DboBase.UserRef createUser;

    @Comment("Klasse wird von type bestimmt")
    public Integer document;

    @Comment("Nur bei Typ invoice oder bill: welcher MwSt-Satz wurde verwendet. Wird benötigt für die MwSt-Abrechnung. 8.1% -> 810, aus Effizienzgründen als Integer abgespeichert")
    public Integer vatMult10000;

    /**
     * Rejects rates below 0 or above 100. intValue truncates extra digits: 7.7 gives 770, 100
     * gives 10000, and 2.555 gives 255.
     */
    public void setVatPercent(BigDecimal vatPercent) {
        if (vatPercent.signum() < 0 || vatPercent.compareTo(Calculation.HUNDRED) > 0) {
            throw new IllegalArgumentException("Invalid vat: " + vatPercent); 
        }
        this.vatMult10000 = vatPercent.scaleByPowerOfTen(2).intValue(); 
    }

    /**
     * Reverses the scaling: 810 becomes 8.10.
     */
    public BigDecimal getVatPercent() {
        return BigDecimal.valueOf(vatMult10000).scaleByPowerOfTen(-2);
    }
    
    @Comment("Verwendet im VatDeclarationLoader")
    public transient VatSpeciality vatSpeciality;
    
    // Helper class
    
    public static class AccountTrxRef implements View<AccountTrx> {
        public Long id;
        
        public AccountTrxType type;

        public LocalDate date;
        
        public BigDecimal amount;
        
        public Account sollAccount;
        
        public Account habenAccount;

        public LocalDateTime createDate;
        
        /**
         * Builds a reference that carries only the id, enough to point at an existing booking.
         */
        public static AccountTrxRef of(long id) {
            AccountTrxRef accountTrx = new AccountTrxRef();
            accountTrx.id = id;
            return accountTrx;
        }
    }
    
}
