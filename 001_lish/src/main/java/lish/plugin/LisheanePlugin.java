package lish.plugin;

import java.util.List;
import java.util.Locale;
import java.util.ResourceBundle;

import lish.Lisheane;
import lish.backend.sync.FileImport;
import lish.model.common.CodeClass;
import lish.model.document.Document;

import org.jetbrains.annotations.Nullable;
import org.minimalj.application.Application;
import org.minimalj.frontend.action.ActionGroup;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.model.Model;
import org.minimalj.repository.Repository;
import org.minimalj.transaction.Transaction;

public interface LisheanePlugin {

	/**
	 * resource bundles of this plugin
	 *
	 * @return list with resource bundle
	 */
	default List<ResourceBundle> getResourceBundle(Locale locale) {
		// Bundles are looked up relative to the implementing class, so each plugin finds the
		// resources of its own package.
		return Application.loadResourceBundles(locale, getClass());
	}

	/**
	 * return a repository to be used or null to skip and create the default
	 * repository
	 *
	 * @param model
	 *            existing model
	 * @return a new repository or null
	 */
	@Nullable
	default Repository createRepository(Model model) {
		// Returning null lets the default repository be created instead.
		return null;
	}

	
	/**
	 * Initialize backend data structures (tables)
	 */
	default void initBackend() {
		// Nothing to do
	}
	
	/**
	 * create initial data for backend
	 */
	default void initData() {
		// Nothing to do
	}

	/**
	 * do something after a transaction is finished.
	 *
	 * @param transaction
	 *            which was executed
	 */
	default void transactionCompleted(Transaction<?> transaction) {
		// Nothing to do
	}

	/**
	 * Initialize the frontend.
	 */
	default void initFrontend() {
		// Nothing to do
	}

	/**
	 * @return list with code class to be included into admin user interface
	 */
	default List<CodeClass> getCodeClasses() {
		return List.of();
	}

	/**
	 * Wrapper around MjHttpHandler if the plugin wants to replace
	 * functionality or just override some methods. All other method are just
	 * passed to the original implementation.
	 * 
	 */
	default MjHttpHandler createHttpHandler(MjHttpHandler next) {
		// Returning next unchanged keeps the handler chain intact; a wrapper that doesn't delegate
		// to next cuts off all later handlers.
		return next;
	}

	/**
	 * Hook for tenant creation. The default returns the given id unchanged.
	 * 
	 * @param id
	 *            the tenant id
	 * @return the tenant id
	 */
	default Integer createTenant(Integer id) {
		// The returned id is the one passed on, so an override can change the tenant id.
		return id;
	}

	default boolean search(String text) {
		return false;
	}

	default ActionGroup addNavigationActions(Lisheane.NavigationGroup navigationGroup, ActionGroup actions) {
		return actions;
	}

	@Nullable
	default byte[] print(Document<?, ?> document) {
		// Null means this plugin does not print the document.
		return null;
	}

	default List<FileImport> getFileImports() {
		return List.of();
	}

}
