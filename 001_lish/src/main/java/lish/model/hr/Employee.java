/*
 * Employee whose number and name are searchable and whose rendering is just the name. The number
 * may stay empty, the name may not.
 */
package lish.model.hr;

import org.minimalj.model.Keys;
import org.minimalj.model.Rendering;
import org.minimalj.model.annotation.NotEmpty;
import org.minimalj.model.annotation.Searched;
import org.minimalj.model.annotation.Size;

/**
 * Employee of the tenant; numbered by Numbering.NumberType.employee.
 */
public class Employee implements Rendering {
	public static final Employee $ = Keys.of(Employee.class);

	public Integer id;

	@Size(32)
	@Searched
	public String number;

	@Size(255)
	@NotEmpty
	@Searched
	public String name;

	@Override
	public CharSequence render() {
		return name;
	}
}
