/*
 * Keeps favorite routes and their titles in an in-memory map that mirrors a properties file named
 * filePath plus ".properties". The constructor loads that file once. Each toggleFavorite call
 * edits the map and then rewrites the whole file, so after a toggle the file matches the map. IO
 * failures are rethrown as RuntimeException.
 */
package lish;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.LinkedHashMap;
import java.util.Properties;

import org.minimalj.frontend.impl.util.FavoritesManager;

public class FileFavoritesManager implements FavoritesManager {
	
	private final LinkedHashMap<String, String> favorites = new LinkedHashMap<>();
    private final String filePath;

    public FileFavoritesManager(String filePath) {
        this.filePath = filePath;
        loadFavorites();
    }
	
	@Override
	public void setUser(String user) {
	}

	@Override
	public LinkedHashMap<String, String> getFavorites() {
		// Returns the same map instance that toggleFavorite edits, not a copy.
		return favorites;
	}

	@Override
	public boolean isFavorite(String route) {
		return favorites.containsKey(route);
	}

	@Override
	public void toggleFavorite(String route, String title) {
		if (isFavorite(route)) {
			favorites.remove(route);
		} else {
			favorites.put(route, title);
		}
		saveFavorites();
	}

    private void loadFavorites() {
        favorites.clear();
        File file = new File(filePath + ".properties");
        if (file.exists()) {
            Properties properties = new Properties();
            try (FileInputStream fis = new FileInputStream(file)) {
                properties.load(fis);
                // Properties is a hash table, so after loading, the map's order follows its
                // iteration order, not the line order in the file.
                properties.forEach((k, v) -> favorites.put((String) k, (String) v));
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }

	private void saveFavorites() {
	    File file = new File(filePath + ".properties");
	    Properties properties = new Properties();
	    favorites.forEach(properties::setProperty);
	    try (FileOutputStream fos = new FileOutputStream(file)) {
	    	// The stream truncates the file first, so entries removed from the map also vanish
	    	// from disk. store writes every entry plus a comment line with the current time.
	    	properties.store(fos, "Favorites " + LocalDateTime.now().toString());
	    } catch (IOException e) {
	    	throw new RuntimeException(e);
	    }
	}
}
