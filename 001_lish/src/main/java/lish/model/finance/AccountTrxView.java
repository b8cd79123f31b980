/*
 * Read-only list projection of a booking that adds currency, signed and per-account amounts, a
 * storno reference and an account balance. Its derived getters split the amount into soll and
 * haben columns and pick the counter account relative to the transient account field. The linked
 * document is loaded lazily by the class its type names, to show its number and person. Reversed
 * or negative bookings are shown in gray.
 */
package lish.model.finance;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import lish.model.admin.User;
import lish.model.document.Document;
import lish.model.sale.Invoice;

import org.minimalj.backend.Backend;
import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.View;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.TechnicalField;
import org.minimalj.model.annotation.Width;
import org.minimalj.util.EqualsHelper;

public class AccountTrxView implements View<AccountTrx>, Rendering {
    public static final AccountTrxView $ = Keys.of(AccountTrxView.class);
    
    @Width(70)
    public Long id;
    
    public AccountTrx.AccountTrxType type;

    public LocalDate date;
    
    @Comment("Nur gesetzt falls Fremdwährung, sonst immer Hauptwährung")
    @Width(50)
    public String currency;

    
    @Decimal(2) @Width(70)
    public BigDecimal amount;

    @Decimal(2) @Width(70)
    public BigDecimal signedAmount;

    @Size(255) @Width(150)
    public String description;
    
    @Width(250)
    public Account sollAccount;
    
    @Width(250)
    public Account habenAccount;
    
    @Decimal(2)
    public BigDecimal sollAccountSaldo;
    
    @Decimal(2)
    public BigDecimal habenAccountSaldo;

    @Decimal(2)
    public BigDecimal accountSaldo;
    
    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_DATE)
    public LocalDateTime createDate;

    @TechnicalField(TechnicalField.TechnicalFieldType.CREATE_USER)
    public User createUser;

    @Decimal(2) 
    public BigDecimal amountSollAccountCcy;

    @Decimal(2) 
    public BigDecimal amountHabenAccountCcy;
    
    @Decimal(2)
    public BigDecimal sollAccountSaldoCcy;
    
    @Decimal(2)
    public BigDecimal habenAccountSaldoCcy;
    
    public Integer document;
    
    @Width(70)
    public Long storno;
    
    public Integer vatMult10000;
    @Width(70) @Decimal(value=2, minDecimals = 1)
    public BigDecimal getVatPercent() {
        // The key form names vatMult10000 as the field this property depends on; unlike
        // AccountTrx, a null rate gives null, and 810 gives 8.10.
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "vatPercent", $.vatMult10000);
        return vatMult10000 != null ? BigDecimal.valueOf(vatMult10000).scaleByPowerOfTen(-2) : null;
    }

    @Decimal(2) @Width(70)
    public BigDecimal getSoll() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "soll");
        // A positive amount shows in the soll column; a negative one appears in getHaben as its
        // magnitude, and zero shows in neither.
        return amount.signum() > 0 ? amount : null;
    }
    
    @Decimal(2) @Width(70)
    public BigDecimal getHaben() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "haben");
        return amount.signum() < 0 ? amount.negate() : null;
    }

    @Width(250)
    public Account getOtherAccount() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "otherAccount");
        // Relative to the transient account field: when that account is the soll side the counter
        // account is haben, otherwise soll.
        return EqualsHelper.equalsById(account, sollAccount) ? habenAccount : sollAccount;
    }
    
    /**
     * Per-instance cache so the document is read at most once per view object.
     */
    private transient Document<?, ?> loadedDocument;

    /**
     * Reads the document by its id with the class from the type. If nothing is read, an empty
     * Invoice is cached, so the number and person getters work on that empty object and no read is
     * retried.
     */
    private void loadDocument() {
        if (loadedDocument == null && type != null && type.getDocumentClass() != null) {
            loadedDocument = Backend.read(type.getDocumentClass(), document);
        }
        if (loadedDocument == null) {
            loadedDocument = new Invoice();
        }
    }

    public String getDocumentNumber() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "documentNumber");
        loadDocument();
        return loadedDocument.number;
    }

    public String getPerson() {
        if (Keys.isKeyObject(this)) return Keys.methodOf(this, "person");
        loadDocument();
        return Rendering.toString(loadedDocument.getPerson());
    }
        
    public boolean hasDocument() {
        return document != null;
    }
    
    public boolean isForeignCurrency() {
        return currency != null;
    }

    public Document<?, ?> getDocument() {
        loadDocument();
        return loadedDocument;
    }
    
    @Override
    public CharSequence render() {
        return null;
    }

    /**
     * Gray marks bookings that have a storno or a negative amount; null keeps the default color.
     */
    public ColorName getColor() {
        return storno != null || (amount != null && amount.signum() < 0) ? ColorName.GRAY : null;
    }

    // helper attributes
    
    public transient Account account;

}
