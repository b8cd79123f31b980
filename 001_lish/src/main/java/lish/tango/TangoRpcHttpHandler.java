package lish.tango;

import lish.repository.LisheaneRepository;

import org.minimalj.frontend.impl.web.MjHttpExchange;
import org.minimalj.frontend.impl.web.MjHttpHandler;
import org.minimalj.transaction.Transaction;

/**
 * Link of the web application's handler chain for remote calls. It owns no request yet, so every
 * request is left unanswered for the following handlers.
 */
public class TangoRpcHttpHandler implements MjHttpHandler {

	@Override
	public void handle(MjHttpExchange exchange) {
		// no request of its own
	}

	/**
	 * Used when auditing is off: without Audit rows there are no changes to hand out.
	 */
	public static class NoTangoRpcHttpHandler extends TangoRpcHttpHandler {
	}

	/**
	 * Reads one entity without its references: referenced entities come with their id only.
	 */
	public record ReadShallowTransaction<T>(Class<T> clazz, Object id) implements Transaction<T> {

		@Override
		public T execute() {
			// The repository must be a LisheaneRepository; any other fails here with a
			// ClassCastException.
			return ((LisheaneRepository) repository()).readDontLoadReferences(clazz, id);
		}
	}
}
