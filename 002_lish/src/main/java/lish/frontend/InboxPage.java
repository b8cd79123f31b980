/*
 * Shows the files of a chosen inbox directory in a table and opens an import editor for a file
 * picked in the table, chosen in the file picker, or newly created while auto import is on. The
 * filter form holds the directory and the auto-import flag, and any change reloads the table.
 * load() lists the directory, points the watcher at it and stores it in user preferences. A
 * background watcher thread schedules refreshes on the Swing event thread, and an ancestor
 * listener stops and restarts that thread as the page's component leaves and rejoins its
 * hierarchy.
 */
package lish.frontend;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import lish.backend.sync.ExpenseImport;
import lish.frontend.sync.FileTablePage;

import org.minimalj.application.Application;
import org.minimalj.frontend.Frontend;
import org.minimalj.frontend.action.Action;
import org.minimalj.frontend.editor.Editor;
import org.minimalj.frontend.form.Form;
import org.minimalj.frontend.form.element.ImageFormElement;
import org.minimalj.frontend.impl.swing.toolkit.SwingFrontend;
import org.minimalj.frontend.page.TablePage;
import org.minimalj.model.Keys;
import org.minimalj.model.Selection;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;
import org.minimalj.util.StringUtils;

public class InboxPage extends TablePage<FileTablePage.FileInfo> {

    private static final Logger logger = Logger.getLogger(InboxPage.class.getName());

    /**
     * Shared by every page instance; the "inboxPath" key keeps the last directory that load()
     * listed successfully.
     */
    private static Preferences preferences = Preferences.userNodeForPackage(Application.getInstance().getClass());

    /**
     * Holds the component from the latest getContent() call; the ancestor listener hangs on it and
     * auto import uses it as the editor's context.
     */
    private JComponent content = null;
    private DirectoryWatcher directoryWatcher = new DirectoryWatcher();

    private final InboxFilter filter = new InboxFilter();

    /**
     * The saved "inboxPath" wins; without one the directory starts as the Documents folder, or "."
     * if that path can't be built.
     */
    public InboxPage() {
        this.filter.directory = preferences.get("inboxPath", null);
        if (filter.directory == null) {
            filter.directory = getDocumentsDirectory().toString();
        }
    }

    @Override
    protected Frontend.FormContent getOverview() {
        Form<InboxFilter> form = new Form<>(true, 3, 75);
        form.line(new InboxFilepickerFormElement(InboxFilter.$.directory));
        form.line(InboxFilter.$.autoImport);
        // Every edit, including toggling auto import, reloads the table, and load() in turn
        // re-targets the watcher.
        form.setChangeListener(s -> refresh());
        form.setObject(filter);
        return form.getContent();
    }

    @Override
    protected Object[] getColumns() {
        return new Object[] { FileTablePage.FileInfo.$.name, FileTablePage.FileInfo.$.size, FileTablePage.FileInfo.$.createDate };
    }

    @Override
    protected List<FileTablePage.FileInfo> load() {
        // A blank, missing or non-directory path gives an empty table and leaves both the watcher
        // and the saved preference unchanged, so a mistyped path is never persisted.
        if (!StringUtils.isBlank(filter.directory)) {
            File dir = new File(filter.directory);
            if (dir.exists() && dir.isDirectory()) {
                try (Stream<Path> stream = Files.list(dir.toPath())) {
                    // Only direct non-directory entries are listed, with no recursion, copied into
                    // a mutable list.
                    List<FileTablePage.FileInfo> files = new ArrayList<>(stream.filter(file -> !Files.isDirectory(file)).map(p -> new FileTablePage.FileInfo(p)).toList());
                    // Listing the same directory again changes nothing here, so repeated refreshes
                    // keep the running watcher thread.
                    directoryWatcher.setPath(dir.toPath());
                    preferences.put("inboxPath", dir.getPath());
                    return files;
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return List.of();
    }

    @Override
    public Frontend.IContent getContent() {
        // Detaching from the previous component means only the current component's hierarchy
        // changes can stop or start the watcher.
        if (content != null) {
            content.removeAncestorListener(ancestorListener);
        }
        Frontend.IContent iContent = super.getContent();
        this.content = (JComponent) iContent;
        directoryWatcher.start();
        this.content.addAncestorListener(ancestorListener);
        return iContent;
    }

    @Override
    public void action(FileTablePage.FileInfo fileInfo) {
        // Opens the import editor for the file in the chosen row.
        new FileImportCreator(fileInfo.path).run();
    }

    @Override
    public List<Action> getTableActions() {
        return List.of(new FileImportAction());
    }

    /**
     * accept() returns true, so any selected row enables the action; the editor borrows this
     * class's simple name as its resource name.
     */
    public class FileImportAction extends AbstractObjectAction<FileTablePage.FileInfo> {

        @Override
        protected boolean accept(FileTablePage.FileInfo object) {
            return true;
        }

        @Override
        public void run() {
            new FileImportCreator(getSelectedObject().path).run();
        }

    }

    /**
     * The field watcherThread marks the one live thread; a thread that no longer matches it leaves
     * its loop, so replacing the path never leaves two threads reacting to events.
     */
    private class DirectoryWatcher implements Runnable {

        private WatchKey watchKey;
        private Path path;
        /**
         * Volatile because the Swing thread writes it while the watcher thread reads it in its
         * loop condition.
         */
        private volatile Thread watcherThread = null;

        /**
         * Example: refreshing the same directory is a no-op, while switching from one folder to
         * another cancels the old thread and starts one on the new path.
         */
        public void setPath(Path path) {
            if (path == null) {
                cancel();
                this.path = null;
            } else if (this.path == null || !this.path.equals(path)) {
                cancel();
                this.path = path;
                start();
            }
        }

        public void start() {
            if (watcherThread == null) {
                // The thread is started on the outer field rather than on this, so it always runs
                // the page's one watcher. It is registered before it runs, so calling start() again
                // starts no second thread.
                watcherThread = new Thread(directoryWatcher);
                watcherThread.start();
            }
        }

        public void stop() {
            cancel();
        }

        private void cancel() {
            if (watcherThread != null) {
                // watchKey is the key registered by the latest run(); an already invalid key needs
                // no cancel.
                if (watchKey != null && watchKey.isValid()) {
                    watchKey.cancel();
                }
                // Cancelling the key does not wake take(), the interrupt does. It comes after the
                // cancel, as the interrupted thread closes its watch service.
                watcherThread.interrupt();
                watcherThread = null;
            }
        }

        @Override
        public void run() {
            // A missing or non-directory path makes run() return at once.
            if (path != null && path.toFile().exists() && path.toFile().isDirectory()) {
                try (WatchService watcher = FileSystems.getDefault().newWatchService()) {
                    // Kept in a field so cancel() on another thread can invalidate it;
                    // modifications are not watched, so only created and deleted entries trigger a
                    // refresh.
                    watchKey = path.register(watcher, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_DELETE);

                    WatchKey key;
                    // cancel() clears watcherThread and interrupts take(), so a replaced or
                    // stopped thread ends here and closes its watch service.
                    while (watcherThread == Thread.currentThread()) {
                        key = watcher.take();
                        List<WatchEvent<?>> pollEvents = key.pollEvents();
                        // A key cancelled meanwhile is invalid, so its remaining events are
                        // dropped.
                        if (key.isValid() && !pollEvents.isEmpty()) {
                            List<WatchEvent<?>> pollCreateEvents = pollEvents.stream().filter(e -> e.kind() == StandardWatchEventKinds.ENTRY_CREATE).toList();
                            // The table is Swing, so every batch of events refreshes it on the
                            // event thread, deletions included.
                            SwingUtilities.invokeLater(() -> refresh());

                            // Auto import runs only for exactly one created entry in a batch; if
                            // three files arrive in the same batch, the table just refreshes.
                            if (pollCreateEvents.size() == 1 && filter.autoImport) {
                                try {
                                    // The event context is a name relative to the watched
                                    // directory, so it is resolved against path.
                                    Path newFile = path.resolve((Path) pollCreateEvents.get(0).context());
                                    // Blocks this watcher thread until the file opens for reading,
                                    // so later events queue up meanwhile.
                                    waitForFileUnlock(newFile);
                                    Frontend.NamedFile namedFile = Frontend.NamedFile.of(newFile);
                                    SwingUtilities.invokeLater(() -> SwingFrontend.run(content, new FileImportCreator(namedFile)));
                                } catch (Exception x) {
                                    // A failed import is reported and the loop keeps watching.
                                    x.printStackTrace();
                                    Frontend.showError("Import fehlgeschlagen, ev. falscher Filetyp");
                                }
                            }
                        }
                        // Without reset() the key would not be queued again and no further events
                        // would arrive.
                        key.reset();
                    }
                } catch (InterruptedException e) {
                    // interrupted by cancel()
                } catch (IOException e) {
                    // Failure to create the watch service or register the path ends this thread.
                    throw new RuntimeException(e);
                } finally {
                    // Cleared on every exit path, so start() can spawn a new watcher thread after an
                    // error. A thread already replaced leaves the newer one in place.
                    if (watcherThread == Thread.currentThread()) {
                        watcherThread = null;
                    }
                }
            }
        }

        /**
         * Wartet, bis die Datei nicht mehr von einem anderen Prozess verwendet wird.
         */
        public static void waitForFileUnlock(Path path) throws InterruptedException, IOException {
            while (true) {
                // Opening for read fails while another process still holds the file, so this polls
                // every 200 ms until the open succeeds. There is no timeout, but a file deleted
                // meanwhile (a temporary file) ends the wait with its failure.
                try (FileChannel channel = FileChannel.open(path, StandardOpenOption.READ)) {
                    return; // Datei nicht mehr gelockt
                } catch (NoSuchFileException e) {
                    throw e;
                } catch (IOException e) {
                    Thread.sleep(200);
                }
            }
        }
    }

    /**
     * Windows is detected by "win" in os.name and uses USERPROFILE, other systems use user.home;
     * whether Documents exists is not checked, and load() just shows an empty table if it doesn't.
     */
    public static Path getDocumentsDirectory() {
        try {
            String os = System.getProperty("os.name").toLowerCase();
            if (os.contains("win")) {
                return FileSystems.getDefault().getPath(System.getenv("USERPROFILE"), "Documents");
            } else {
                return FileSystems.getDefault().getPath(System.getProperty("user.home"), "Documents");
            }
        } catch (Exception x) {
            logger.warning("Konnte documentsDirectory nicht verwenden: " + x.getMessage());
            // For example an unset USERPROFILE makes getPath fail, and the working directory is
            // used instead.
            return new File(".").toPath();
        }
    }

    /**
     * The picker accepts files and directories: a directory becomes the inbox path, while a file
     * opens the import editor directly and leaves the path unchanged.
     */
    private class InboxFilepickerFormElement extends FilepickerFormElement {

        public InboxFilepickerFormElement(String key) {
            super(key, JFileChooser.FILES_AND_DIRECTORIES);
        }

        @Override
        protected void setValue(ActionEvent actionEvent, File file) {
            if (file.isFile()) {
                SwingFrontend.run(actionEvent, new FileImportCreator(file));
            } else {
                super.setValue(actionEvent, file);
            }
        }
    }

    /**
     * An editor whose model is built from one file: createObject() adds a preview and calls
     * findMostRelevantImport(), and saving runs the import.
     */
    public static class FileImportCreator extends Editor.SimpleEditor<FileTablePage.FileImportModel> {

        private final Frontend.NamedFile namedFile;

        /**
         * Each constructor converts its argument to a NamedFile and ends in the NamedFile
         * constructor.
         */
        public FileImportCreator(String path) {
            this(Frontend.NamedFile.of(new File(path)));
        }

        public FileImportCreator(File file) {
            this(Frontend.NamedFile.of(file));
        }

        public FileImportCreator(Frontend.NamedFile namedFile) {
            super();
            this.namedFile = namedFile;
        }

        protected FileTablePage.FileImportModel createObject() {
            FileTablePage.FileImportModel model = new FileTablePage.FileImportModel();
            model.file = this.namedFile;
            model.preview = ExpenseImport.extractPreview(model.file, 150);
            model.findMostRelevantImport();
            return model;
        }

        protected String getResourceName() {
            // Sharing FileImportAction's resource name gives the editor the same resource entries
            // as the table action.
            return FileImportAction.class.getSimpleName();
        }

        @Override
        protected Form<FileTablePage.FileImportModel> createForm() {
            Form<FileTablePage.FileImportModel> form = new Form<>(2);
            form.line(new ImageFormElement(FileTablePage.FileImportModel.$.preview, false, 8));
            form.line(Form.readonly(FileTablePage.FileImportModel.$.file.name));
            form.line(FileTablePage.FileImportModel.$.fileImport, FileTablePage.FileImportModel.$.ocr);
            // Choosing an import sets ocrPossible from that import, or false when none is
            // selected.
            form.addDependency(FileTablePage.FileImportModel.$.fileImport, (s, c) -> s.selectedValue != null ? s.selectedValue.ocrPossible() : false, FileTablePage.FileImportModel.$.ocrPossible);
            // The ocr flag gets the same value, so OCR is switched on whenever the chosen import
            // supports it and off otherwise.
            form.addDependency(FileTablePage.FileImportModel.$.fileImport, (s, c) -> s.selectedValue != null ? s.selectedValue.ocrPossible() : false, FileTablePage.FileImportModel.$.ocr);
            return form;
        }

        @Override
        protected FileTablePage.FileImportModel save(FileTablePage.FileImportModel fileImportModel) {
            // The import runs on save, and the same model object is returned.
            fileImportModel.imprt();
            return fileImportModel;
        }

    }

    /**
     * Backs the overview form; $ supplies the property keys the form lines refer to.
     */
    public static final class InboxFilter {
        public static final InboxFilter $ = Keys.of(InboxFilter.class);

        @NotEmpty
        public Boolean autoImport = false;

        @NotEmpty
        @Size(2048)
        public String directory;

    }

    /**
     * Removal cancels the watcher thread; re-adding starts a new one on the path already set, so
     * returning to the page resumes watching the same directory.
     */
    private final AncestorListener ancestorListener = new AncestorListener() {

        @Override
        public void ancestorRemoved(AncestorEvent i) {
            directoryWatcher.stop();
        }

        @Override
        public void ancestorAdded(AncestorEvent i) {
            directoryWatcher.start();
        }

        @Override
        public void ancestorMoved(AncestorEvent i) {
        }
    };

}
