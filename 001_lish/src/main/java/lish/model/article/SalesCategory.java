/*
 * Sales category code: an id plus the name and active flag inherited from Code.
 */
package lish.model.article;

import lish.model.common.Code;

import org.minimalj.model.Keys;

/**
 * Verkaufskategorie eines Artikels
 */
public class SalesCategory extends Code {
	public static final SalesCategory $ = Keys.of(SalesCategory.class);

	public Integer id;
}
