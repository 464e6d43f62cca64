package valsalor.com.util;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts a list of beans by a named property (read through its getter), "asc" or "desc". Values that
 * both read as numbers compare as numbers, others as text.
 */
public class ListSorter<T> {

	public void sort(List<T> list, final String property, final String order) {
		Collections.sort(list, new Comparator<T>() {
			@Override
			public int compare(T a, T b) {
				String va = valueOf(a, property);
				String vb = valueOf(b, property);
				int result;
				try {
					result = Double.compare(Double.parseDouble(va), Double.parseDouble(vb));
				} catch (NumberFormatException e) {
					result = va.compareTo(vb);
				}
				return "desc".equals(order) ? -result : result;
			}
		});
	}

	private String valueOf(T bean, String property) {
		try {
			Method getter = bean.getClass().getMethod("get" + Character.toUpperCase(property.charAt(0)) + property.substring(1));
			return String.valueOf(getter.invoke(bean));
		} catch (Exception e) {
			throw new IllegalArgumentException("no property " + property, e);
		}
	}
}
