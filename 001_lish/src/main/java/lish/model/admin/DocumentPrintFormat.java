/*
 * Holds a tenant's print layout for generated documents: fonts and sizes, margins in millimetres,
 * which item columns appear, where logo and sender address go, and how the footer is built. The id
 * is the tenant id, so it is set by hand rather than auto-incremented. Field visibility in forms
 * depends on the footer type through the isFooterText and isFooterImage methods. validate() checks
 * both images and the footer line count.
 */
package lish.model.admin;

import com.lowagie.text.Image;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.annotation.AutoIncrement;
import org.minimalj.model.annotation.Comment;
import org.minimalj.model.annotation.Decimal;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.model.annotation.Visible;
import org.minimalj.model.properties.Property;
import org.minimalj.model.validation.Validation;
import org.minimalj.model.validation.ValidationMessage;

public class DocumentPrintFormat implements Validation {

	public static final DocumentPrintFormat $ = Keys.of(DocumentPrintFormat.class);
	
	@Comment("Tenant-Id")
	@AutoIncrement(false)
	public Integer id;
	
	public enum PrintFont {
		COURIER,
		HELVETICA,
		TIMES;
	}
	
	@Size(255)
	@NotEmpty
	public PrintFont font = PrintFont.HELVETICA;

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSize = BigDecimal.valueOf(9);

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeHeaders = BigDecimal.valueOf(9);

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeRecipient = BigDecimal.valueOf(9);

	@Decimal(1)
	@NotEmpty
	public BigDecimal fontSizeSender = BigDecimal.valueOf(9);

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginTop = 20;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginBottom = 5;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginLeft = 25;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer marginRight = 15;

	@NotEmpty
	@Comment("unit is milimeter")
	public Integer logoHeight = 20;

	@NotEmpty
	@Comment("Header height in mm")
	public Integer headerHeight = 110;

	@NotEmpty
	public Boolean recipientRight = true;
	
	@NotEmpty
	public Boolean senderOverRecipient = false;
	
	@NotEmpty
	public Boolean columnPos = true;
	@NotEmpty
	public Boolean columnQty = true;
	@NotEmpty
	public Boolean columnPrice= true;
	@NotEmpty
	public Boolean columnReduction= false;
	
	@Size(1000000)
	public byte[] logo;
	
	public enum LogoAddressLayout {
		addressBelow,
		addressBeside,
		onlyAddress,
		onlyLogo,
		empty;
		
		/**
		 * True for addressBelow, addressBeside and onlyLogo. The empty layout has neither logo nor
		 * address.
		 */
		public boolean hasLogo() {
			return this != onlyAddress && this != empty;
		}

		/**
		 * True for addressBelow, addressBeside and onlyAddress.
		 */
		public boolean hasAddress() {
			return this != onlyLogo && this != empty;
		}
	}
	
	@NotEmpty
	public LogoAddressLayout logoAddressLayout = LogoAddressLayout.addressBelow;

	@Size(1024)
	@Visible("isFooterText")
	public String footerLine1;
	@Size(1024)
	@Visible("isFooterText")
	public String footerLine2;
	@Size(1024)
	@Visible("isFooterText")
	public String footerLine3;
	@Size(1024)
	@Visible("isFooterText")
	public String footerLine4;

	public enum FooterType {
		lines,
		image,
		centered;
	}
	
	/**
	 * Referenced by name from the Visible annotations. The lines and centered types show the four
	 * text lines, and the image type shows footerImage instead.
	 */
	public boolean isFooterText() {
		return footerType == FooterType.lines || footerType == FooterType.centered;
	}

	@NotEmpty
	public FooterType footerType = FooterType.lines; 

	@NotEmpty
	public Integer footerMargin = 5; // in mm

	@Size(1000000)
	@Visible("isFooterImage")
	public byte[] footerImage; 

	public boolean isFooterImage() {
		return footerType == FooterType.image;
	}
	
	@Override
	public List<ValidationMessage> validate() {
		List<ValidationMessage> messages = new ArrayList<>();
		
		validateImage(messages, $.footerImage);
		
		// Only footerLine1 is checked. Trimming first means trailing line breaks are not counted,
		// while "a\nb\nc\nd\ne" splits into 5 parts and is rejected.
		if (footerLine1 != null && footerLine1.trim().split("\n").length > 4) {
			messages.add(new ValidationMessage($.footerLine1, "Maximal 4 Zeilen möglich"));
		}
		
		validateImage(messages, $.logo);
		
		return messages;
	}

	/**
	 * imageKey is a Keys marker such as $.logo. It is resolved to its Property, which gives both
	 * the value on this object and the byte limit from its Size annotation. For 1000000 bytes the
	 * message reports 1000000 / 1024 = 976 kb.
	 */
	void validateImage(List<ValidationMessage> messages, byte[] imageKey) {
		Property property = Keys.getProperty(imageKey);
		byte[] image = (byte[]) property.getValue(this);
		if (image != null) {
			int maxSize = AnnotationUtil.getSize(property);
			if (image.length > maxSize) {
				messages.add(new ValidationMessage(property, "Bild darf maximal " + maxSize / 1024 + "kb gross sein"));
			} else {
				try {
					// The parsed image is discarded. Parsing is done only to find out whether the
					// library can read the format.
					Image.getInstance(image);
				} catch (Exception x) {
					messages.add(new ValidationMessage(property, "Format nicht unterstützt"));
				}
			}
		}
	}
}
