package com.ralnoro.contentserver.j2ee.controller;

/**
 * A user or group as the ACL pages list it; ordered and compared by name.
 */
public class PrincipalDTO implements Comparable<PrincipalDTO> {
	private String name;
	private String id;
	private String type;

	public PrincipalDTO(String name, String id, String type) {
		this.name = name;
		this.id = id;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public int compareTo(PrincipalDTO o) {
		return name.compareToIgnoreCase(o.name);
	}

	public boolean equals(Object o) {
		// Equality and hash use the exact name, while compareTo ignores case; id and type take
		// part in neither.
		return o instanceof PrincipalDTO && name.equals(((PrincipalDTO) o).name);
	}

	public int hashCode() {
		return name.hashCode();
	}
}
