package lish;

import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.function.Consumer;

import lish.model.admin.User;

import org.minimalj.backend.Backend;
import org.minimalj.frontend.editor.Validator;
import org.minimalj.frontend.impl.util.FavoritesManager;
import org.minimalj.util.Codes;
import org.minimalj.util.StringUtils;

/**
 * Stores favorites as User.Favorite entities through Backend and reads them back through Codes.get
 * on every call, so only the change listener is kept here. toggleFavorite deletes the first
 * favorite with the given route or inserts a new one. It then hands a freshly built route-to-title
 * map to the listener.
 */
public class LishFavoritesManager implements FavoritesManager {
	private final Consumer<LinkedHashMap<String, String>> changeListener;

	public LishFavoritesManager(Consumer<LinkedHashMap<String, String>> changeListener) {
		this.changeListener = changeListener;
	}

	private void fireChange() {
		if (changeListener != null) {
			changeListener.accept(getFavorites());
		}
	}

	@Override
	public void setUser(String user) {
	}

	@Override
	public LinkedHashMap<String, String> getFavorites() {
		// Built fresh on each call, in the order Codes.get returns, so callers can change it
		// without touching stored favorites.
		LinkedHashMap<String, String> favorites = new LinkedHashMap<>();		
		for (User.Favorite f : Codes.get(User.Favorite.class)) {
			favorites.put(f.route, f.title);
		}
		return favorites;
	}

	@Override
	public boolean isFavorite(String route) {
		// Scans all stored favorites, comparing each route with StringUtils.equals.
		return Codes.get(User.Favorite.class).stream().anyMatch(fav -> StringUtils.equals(route, fav.route));
	}

	@Override
	public void toggleFavorite(String route, String title) {
		// Only the first match is removed, so duplicate routes each need their own toggle.
		Optional<User.Favorite> favoriteOptional = Codes.get(User.Favorite.class).stream().filter(fav -> StringUtils.equals(route, fav.route)).findFirst();
		if (favoriteOptional.isPresent()) {
			Backend.delete(favoriteOptional.get());
			fireChange();
		} else {
			User.Favorite favorite = new User.Favorite();
			favorite.route = route;
			favorite.title = title;
			// A favorite that fails validation is neither inserted nor reported, so the toggle
			// then has no effect.
			if (Validator.validate(favorite).isEmpty()) {
				Backend.insert(favorite);
				fireChange();
			}
		}
	}


}
