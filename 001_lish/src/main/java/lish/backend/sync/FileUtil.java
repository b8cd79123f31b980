package lish.backend.sync;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Optional;

import lish.LisheaneAuthentication;
import lish.repository.LisheaneRepository;

import org.minimalj.application.Configuration;

/**
 * The directories below the setting "files": the categories (e.g. "out" for exports) and the
 * directories of the document classes that hold the attachments by document number. With several
 * tenants each tenant has its own directory below "files".
 */
public class FileUtil {

	/**
	 * Date and time in the names of exported files: underscores stand for the colons so the name is
	 * valid on common file systems, for example 2024-05-01T10_15_30.123, also when seconds or
	 * fractions are zero.
	 */
	public static final DateTimeFormatter FILE_NAME_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH_mm_ss.SSS");

	/**
	 * The constant name is the directory name below the root, for example files/out.
	 */
	public enum FileCategory {
		out;

		public Optional<File> getDirectory(boolean create) {
			return FileUtil.getDirectory(name(), create);
		}
	}

	/**
	 * The root directory, empty if it doesn't exist yet.
	 */
	public static Optional<File> getDirectory() {
		return getRoot(false);
	}

	public static Optional<File> getDirectory(String name, boolean create) {
		return getDirectory(getRoot(create), name, create);
	}

	/**
	 * @return the directory name in parent, empty if parent is empty or the directory doesn't
	 *         exist and create is false
	 */
	public static Optional<File> getDirectory(Optional<File> parent, String name, boolean create) {
		if (parent.isEmpty()) {
			return Optional.empty();
		}
		return directory(new File(parent.get(), name), create);
	}

	private static Optional<File> getRoot(boolean create) {
		// The setting "files" defaults to the relative path "files", which resolves against the
		// working directory.
		File root = new File(Configuration.get("files", "files"));
		if (LisheaneRepository.isMultiTenant()) {
			// Each tenant gets a subdirectory named after its tenant value, so tenants keep
			// separate files.
			root = new File(root, String.valueOf(LisheaneAuthentication.getUser().tenant));
		}
		return directory(root, create);
	}

	private static Optional<File> directory(File directory, boolean create) {
		// mkdirs runs only if create is true and the directory is missing, and it also creates
		// missing parents. A failed mkdirs gives empty.
		if (directory.isDirectory() || create && directory.mkdirs()) {
			return Optional.of(directory);
		}
		return Optional.empty();
	}
}
