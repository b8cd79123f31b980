/*
 * Lists the DocumentView rows of one document type, filtered by a DocumentFilter that the overview
 * form edits in place; every filter change reloads the table. load keeps the loaded list so that
 * pages opened from a row can wheel through the same rows. Columns, filters and table actions are
 * assembled from overridable factory methods, and opening a row tries an editor first and falls
 * back to the document's own page. When a person is given, the filter is built for that person,
 * the person columns are left out, and new business documents are initialized with that person.
 */
package lish.frontend.document;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import lish.LisheaneAuthentication;
import lish.backend.document.DocumentLoader;
import lish.frontend.sale.NewOfferMenu;
import lish.frontend.sale.NewSaleMenu;
import lish.frontend.util.FormElementList;
import lish.model.document.BusinessDocument;
import lish.model.document.Document;
import lish.model.document.DocumentPosition;
import lish.model.document.DocumentStatus;
import lish.model.document.DocumentView;
import lish.model.person.Person;
import lish.model.sale.Offer;
import lish.model.sale.Sale;

import org.minimalj.application.Configuration;
import org.minimalj.backend.Backend;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.editor.Result;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ComboBoxFormElement;
import org.minimalj.frontend.page.Page;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Column;
import org.minimalj.model.EnumUtils;
import org.minimalj.model.Keys;
import org.minimalj.util.CloneHelper;
import org.minimalj.util.StringUtils;
import org.minimalj.util.resources.Resources;

public abstract class DocumentTablePage<DOCUMENT extends Document<DOCUMENT, POSITION>, POSITION extends DocumentPosition<POSITION, DOCUMENT>> extends TablePage<DocumentView> {
    /**
     * Key object of the listed type; its class selects which documents are read, routed to and
     * instantiated.
     */
    private final DOCUMENT $;
    private final Person person;
    /**
     * Set by load and passed to pages opened from the table; it is null before the first load.
     */
    protected List<DocumentView> allDocuments;

    private final DocumentLoader.DocumentFilter filterModel;

    public DocumentTablePage(DOCUMENT keys) {
        this(keys, null);
    }

    public DocumentTablePage(DOCUMENT keys, Person person) {
        super();
        this.$ = keys;
        this.person = person;
        // Created once and edited in place by the overview form, so filter values survive
        // refreshes.
        this.filterModel = new DocumentLoader.DocumentFilter((Class<? extends Document<?, ?>>) $.getClass(), person);
    }

    @Override
    protected Frontend.FormContent getOverview() {
        // The form has one column per filter element, and its change listener reloads the table on
        // every edit.
        FormElementList formElementList = getFilterFormElements();
        Form<DocumentLoader.DocumentFilter> form = new Form<>(formElementList.size());
        form.line(formElementList.toArray());
        form.setChangeListener(source -> refresh());
        form.setObject(filterModel);
        return form.getContent();
    }

    protected FormElementList getFilterFormElements() {
        FormElementList formElementList = new FormElementList();

        // A department filter is offered only when the user belongs to more than one department.
        boolean departmentFilter = LisheaneAuthentication.getDepartments().size() > 1;
        if (departmentFilter) {
            formElementList.add(new ComboBoxFormElement<>(Keys.getProperty(DocumentLoader.DocumentFilter.$.department), LisheaneAuthentication.getDepartments()));
        }

        List<Integer> years = new ArrayList<>();
        // Years run from the current year down to minYear, newest first: if the current year is Y
        // and minYear is Y-2, the list is Y, Y-1, Y-2. A non-numeric setting makes parseInt throw,
        // and a minYear after the current year leaves the list empty.
        int minYear = Integer.parseInt(Configuration.get("minYear", "2011"));
        for (int year = LocalDate.now().getYear(); year >= minYear; year--) {
            years.add(year);
        }
        formElementList.add(new ComboBoxFormElement<>(Keys.getProperty(DocumentLoader.DocumentFilter.$.year), years, ComboBoxFormElement.NO_NULL_STRING));

        List<DocumentStatus> statusList = createStatusList();
        // The default list always contains notDone, so only an override returning an empty list
        // hides the status filter.
        if (!statusList.isEmpty()) {
            formElementList.add(new ComboBoxFormElement<>(DocumentLoader.DocumentFilter.$.status, statusList));
        }

        return formElementList;
    }

    protected List<DocumentStatus> createStatusList() {
        // notDone comes first, then one DocumentStatus for each constant of the document's status
        // enum, mapped through DocumentStatus.MAPS in declaration order.
        List<DocumentStatus> statusList = new ArrayList<>();
        statusList.add(DocumentStatus.notDone);
        Class statusEnumClass = $.getStatusKey().getClass();
        Map statusMap = DocumentStatus.MAPS.get(statusEnumClass);
        EnumUtils.valueList(statusEnumClass).forEach(e -> statusList.add((DocumentStatus) statusMap.get(e)));
        return statusList;
    }

    @Override
    protected final Object[] getColumns() {
        // Fixed order: number, type, status, date, person columns (only without a fixed person),
        // additional columns, note and last update. The method is final, so subclasses adjust the
        // table only through the create and get methods.
        List<Object> columnList = new ArrayList<>();

        columnList.add(createNumberColumn());

        columnList.addAll(createTypeColumns());

        columnList.addAll(createStatusColumns());

        columnList.add(DocumentView.$.date);

        if (person == null) {
            columnList.addAll(createPersonColumns());
        }

        columnList.addAll(getAdditionalColumns());

        columnList.add(createNoteColumn());

        columnList.add(DocumentView.$.lastUpdate);

        return columnList.toArray();
    }

    protected Column<DocumentView, String> createNumberColumn() {
        return new Column<DocumentView, String>(DocumentView.$.number) {
            @Override
            public String getRoute(DocumentView rowObject, String value) {
                // Same route shape as DocumentPage.getRoute. A click opens the page without trying
                // an editor.
                return "/" + $.getClass().getSimpleName().toLowerCase() + "/" + rowObject.id;
            }

            @Override
            public void run(DocumentView document) {
                action(document, false);
            }
        };
    }

    /**
     * Overridable column hooks; the defaults add no type column, the status, the address columns
     * and the currency and value.
     */
    protected Collection<Object> createTypeColumns() {
        return List.of();
    }

    protected Collection<Object> createStatusColumns() {
        return List.of(DocumentView.$.status);
    }

    protected Collection<Object> createPersonColumns() {
        return List.of(DocumentView.$.getNames(), DocumentView.$.getStreet(), DocumentView.$.getZipCity());
    }

    protected Collection<Object> getAdditionalColumns() {
        return List.of(DocumentView.$.currency, DocumentView.$.value);
    }

    protected Column<DocumentView, String> createNoteColumn() {
        // Only a non-empty note is a link; clicking it opens a NoteEditor for that row.
        return new Column<DocumentView, String>(DocumentView.$.note) {
            @Override
            public boolean isLink(DocumentView document, String value) {
                return !StringUtils.isEmpty(value);
            }

            @Override
            public CharSequence render(DocumentView rowObject, String value) {
                return value;
            }

            @Override
            public void run(DocumentView document) {
                new NoteEditor(document).run();
            }
        };
    }

    @Override
    protected List<DocumentView> load() {
        // The list is stored as well as returned, so later page openings get the rows that are
        // currently shown.
        return allDocuments = Backend.execute(new DocumentLoader(filterModel));
    }

    @Override
    public List<Action> getTableActions() {
        // Creation comes first, then detail, person and note actions, then the type-specific
        // actions supplied by the key object.
        ActionGroup actions = new ActionGroup(null);
        addNewDocumentAction(actions);
        actions.add(new DocumentDetailAction());
        actions.add(new Document.DocumentPersonAction($));
        actions.add(new NoteEditor());
        actions.addSeparator();
        $.getActions(actions);
        return actions.getItems();
    }

    /**
     * Public so subclasses can replace the default single "new" action, for example with a menu.
     */
    public void addNewDocumentAction(ActionGroup actions) {
        actions.add(new NewDocumentTableEditor());
        actions.addSeparator();
    }

    @Override
    public final void action(DocumentView documentView) {
        // A row's default action tries the editor first.
        action(documentView, true);
    }

    protected void action(DocumentView documentView, boolean editIfPossible) {
        // The full document is read by id. If editing is not requested, showEditor is never
        // called, because of short-circuiting. If the editor is shown, the table refreshes on its
        // result; otherwise the document's page opens with the current rows, and a null page is
        // ignored.
        DOCUMENT document = (DOCUMENT) Backend.read($.getClass(), documentView.id);
        if (!(editIfPossible && document.showEditor(result -> refresh()))) {
            Page page = document.createPage(allDocuments);
            if (page != null) {
                Frontend.show(page);
            }
        }
    }

    protected DOCUMENT createNewObject() {
        // A fresh instance of the listed class; business documents are initialized with the
        // table's person, which may be null.
        DOCUMENT newDocument = (DOCUMENT) CloneHelper.newInstance($.getClass());
        if (newDocument instanceof BusinessDocument<?, ?> document) {
            document.init(person);
        }
        return newDocument;
    }

    public class NewDocumentTableEditor extends Action implements Result<DOCUMENT> {

        private Consumer<DOCUMENT> finishedListener;

        @Override
        protected Object[] getNameArguments() {
            // The localized type name is filled into the action's name.
            return new Object[]{Resources.getString($.getClass())};
        }

        @Override
        public void run() {
            // Creation stops when assertArticleAvailable reports false.
            if (!DocumentEditor.assertArticleAvailable()) {
                return;
            }
            // Sales and offers are created through their menus. Because a menu may produce a
            // document of another type, any result not assignable to this table's type reaches the
            // listener as null.
            if ($ instanceof Sale || $ instanceof Offer) {
                NewSaleMenu menu = $ instanceof Sale ? new NewSaleMenu() : new NewOfferMenu();
                if (finishedListener != null) {
                    menu.setEditorFinishedListener(document -> {
                        if ($.getClass().isAssignableFrom(document.getClass())) {
                            finishedListener.accept((DOCUMENT) document);
                        } else {
                            finishedListener.accept(null);
                        }
                    });
                }
                menu.run();
            } else {
                // Every other type uses its own editor, seeded with a new object, and passes the
                // finished listener on, which may be null.
                AbstractDocumentEditor editor = $.createEditor();
                editor.from(createNewObject());
                editor.run(finishedListener);
            }
        }

        public void setFinishedListener(Consumer<DOCUMENT> finishedListener) {
            this.finishedListener = finishedListener;
        }
    }

    public class DocumentTableEditor extends DocumentPage.DocumentAction {

        @Override
        protected Object[] getNameArguments() {
            return new Object[]{Resources.getString($.getClass())};
        }

        @Override
        public void run() {
            getSelectedObject().showEditor(result -> refresh());
        }

        @Override
        public boolean accept(DocumentStatus status) {
            return status == DocumentStatus.draft;
        }
    }

    public class DocumentDetailAction extends AbstractObjectAction<DocumentView> {
        @Override
        public void run() {
            // Opens the selected row's page directly, never an editor.
            action(getSelectedObject(), false);
        }
    }
}
