/*
 * Names a selection of articles, where each entry carries its own price. The articles list is
 * final and starts empty, so entries are added to it rather than the list being replaced.
 */
package lish.model.article;

import java.util.ArrayList;
import java.util.List;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Size;

/**
 * Sortiment: eine Auswahl von Artikeln mit eigenen Preisen
 */
public class Assortment implements Rendering {
	public static final Assortment $ = Keys.of(Assortment.class);

	public Integer id;

	@Size(255)
	@NotEmpty
	public String name;

	public final List<AssortmentArticle> articles = new ArrayList<>();

	@Override
	public CharSequence render() {
		return name;
	}
}
