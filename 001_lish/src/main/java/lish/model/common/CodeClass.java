package lish.model.common;

import java.util.function.Supplier;

import org.minimalj.frontend.page.Page;

/**
 * A class of codes that a plugin adds to the admin page of codes, with the page that edits its
 * rows.
 */
public record CodeClass(Class<?> clazz, Supplier<? extends Page> page) {
}
