package lish.frontend.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import lish.model.common.Dbo;
import lish.model.stock.Stock.StockRef;
import lish.model.stock.Stock.StockType;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.SimpleTableEditorPage;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.annotation.AnnotationUtil;
import org.minimalj.model.properties.Properties;
import org.minimalj.model.properties.Property;
import org.minimalj.repository.query.By;
import org.minimalj.util.FieldUtils;
import org.minimalj.util.IdUtils;

/**
 * Table of one code class. Codes are not deleted but deactivated, so documents referring to them
 * stay intact. Without overrides the columns and the form show the fields the code class
 * declares: short fields as columns, long texts (descriptions) only in the form.
 */
public class CodeTablePage<T extends Dbo> extends SimpleTableEditorPage<T> {

	/**
	 * String fields with a size of 256 or more count as descriptions.
	 */
	private static final int DESCRIPTION_SIZE = 256;

	protected final T $;
	private final Comparator<T> comparator;

	/**
	 * @param keys       the key object of the code class
	 * @param comparator the order of the table, null for the order of the repository
	 */
	public CodeTablePage(T keys, Comparator<T> comparator) {
		this.$ = keys;
		this.comparator = comparator;
	}

	@SuppressWarnings("unchecked")
	@Override
	protected Class<T> getClazz() {
		// taken from the key object, as a CodeTablePage made for a class has no generic subclass
		return (Class<T>) $.getClass();
	}

	@Override
	public List<Action> getTableActions() {
		return Arrays.asList(new TableNewObjectEditor(), new TableEditor(), new ActivateTableAction<T>(), new DeactivateTableAction<T>());
	}

	@Override
	protected Object[] getColumns() {
		List<Object> columnList = new ArrayList<>();
		addColumns(columnList);
		addValueDescriptionColumns(columnList);
		// The active column always comes last, after the short fields and the descriptions.
		columnList.add(new Dbo.ActiveColumn<T>($.active));
		return columnList.toArray();
	}

	protected void addColumns(List<Object> columnList) {
		getCodeProperties().stream().filter(p -> !isDescription(p)).forEach(columnList::add);
	}

	protected void addValueDescriptionColumns(List<Object> columnList) {
		getCodeProperties().stream().filter(this::isDescription).forEach(columnList::add);
	}

	@Override
	protected Form<T> createForm(boolean editable, boolean newObject) {
		Form<T> form = new Form<>(editable);
		for (Property property : getCodeProperties()) {
			// a reference to a stock (the stock of a place) is chosen from the active stocks
			form.line(editable && property.getClazz() == StockRef.class ? new ComboBoxFormElement<>(property, StockRef.getActives(StockType.stock)) : property);
		}
		addStatus(form, newObject);
		return form;
	}

	/**
	 * A new code is active; only an existing one can be (de)activated in the form.
	 */
	protected void addStatus(Form<T> form, boolean newObject) {
		if (!newObject) {
			form.line($.active);
		}
	}

	@Override
	protected List<T> load() {
		// The result is copied so that sorting leaves the list returned by find untouched.
		List<T> items = new ArrayList<>(Backend.find(getClazz(), By.all()));
		if (comparator != null) {
			items.sort(comparator);
		}
		return items;
	}

	/**
	 * The fields of the code class itself; the id and the fields Dbo holds for every entity are
	 * left out, as are lists.
	 */
	private List<Property> getCodeProperties() {
		// A field whose name Dbo also declares is dropped, as are id, version, lists and sets.
		return Properties.getProperties(getClazz()).values().stream()
				.filter(p -> !Properties.getProperties(Dbo.class).containsKey(p.getName()))
				.filter(p -> !p.getName().equals("id") && !p.getName().equals("version"))
				.filter(p -> !FieldUtils.isList(p.getClazz()) && !FieldUtils.isSet(p.getClazz()))
				.toList();
	}

	private boolean isDescription(Property property) {
		return property.getClazz() == String.class && AnnotationUtil.getSize(property, AnnotationUtil.OPTIONAL) >= DESCRIPTION_SIZE;
	}

	public static class ActivateTableAction<T extends Dbo> extends TablePage.AbstractObjectsAction<T> {

		@Override
		public void run() {
			setActive(getSelectedObjects(), true);
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<T> selectedObjects) {
			// Enabled when at least one selected code is inactive, so an empty selection disables
			// it.
			return selectedObjects.stream().anyMatch(o -> !o.isActive());
		}
	}

	public static class DeactivateTableAction<T extends Dbo> extends TablePage.AbstractObjectsAction<T> {

		@Override
		public void run() {
			setActive(getSelectedObjects(), false);
			getFinishedListener().accept(null);
		}

		@Override
		protected boolean accept(List<T> selectedObjects) {
			// Enabled when at least one selected code is active.
			return selectedObjects.stream().anyMatch(Dbo::isActive);
		}
	}

	private static <T extends Dbo> void setActive(List<T> objects, boolean active) {
		for (T o : objects) {
			// Codes already in the target state are skipped and not saved again.
			if (o.isActive() != active) {
				@SuppressWarnings("unchecked")
				T object = (T) Backend.read(o.getClass(), IdUtils.getId(o));
				object.active = active;
				Backend.save(object);
			}
		}
	}

}
