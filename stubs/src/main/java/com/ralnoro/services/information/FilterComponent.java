/*
 * Stand-in for the metadata server's client API (com.ralnoro.services.information): one
 * condition of a Filter, either attribute OPERATOR value or a group of components joined by
 * the aggregation (AND or OR).
 */
package com.ralnoro.services.information;

import com.ralnoro.metadata.remote.CMetadata;

import java.util.ArrayList;
import java.util.List;

public class FilterComponent {

	public static final int EQUALS = 0;

	public static final int AND = 1;
	public static final int OR = 2;

	private String attribute;
	private int operator;
	private String value;
	private int aggregation = AND;
	private final List<FilterComponent> components = new ArrayList<FilterComponent>();

	public FilterComponent() {
	}

	public FilterComponent(String attribute, int operator, String value) {
		this.attribute = attribute;
		this.operator = operator;
		this.value = value;
	}

	public void setAggregation(int aggregation) {
		this.aggregation = aggregation;
	}

	public void addComponent(FilterComponent component) {
		components.add(component);
	}

	public boolean accept(CMetadata object) {
		if (attribute == null) {
			for (FilterComponent component : components) {
				boolean accepted = component.accept(object);
				if (aggregation == OR && accepted) {
					return true;
				}
				if (aggregation != OR && !accepted) {
					return false;
				}
			}
			return aggregation != OR || components.isEmpty();
		}
		if (operator != EQUALS) {
			throw new IllegalArgumentException("Unsupported filter operator " + operator);
		}
		String actual = object.getAttribute(attribute);
		return actual != null && actual.equals(value);
	}
}
