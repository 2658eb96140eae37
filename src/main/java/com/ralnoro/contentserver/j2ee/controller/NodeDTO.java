/*
 * Immutable holder of a listed node's name, path, type and created and modified strings.
 */
package com.ralnoro.contentserver.j2ee.controller;

/**
 * A folder or file as the directory pages list it; ordered by name.
 */
public class NodeDTO implements Comparable<NodeDTO> {
	private String name;
	private String path;
	private String type;
	private String created;
	private String modified;

	public NodeDTO(String name, String path, String type, String created, String modified) {
		this.name = name;
		this.path = path;
		this.type = type;
		this.created = created;
		this.modified = modified;
	}

	public String getName() {
		return name;
	}

	public String getPath() {
		return path;
	}

	public String getType() {
		return type;
	}

	public String getCreated() {
		return created;
	}

	public String getModified() {
		return modified;
	}

	/**
	 * Case-insensitive, so "Readme" and "readme" compare as equal. Since equals is not overridden,
	 * a sorted set keeps only one of them. The name must not be null.
	 */
	public int compareTo(NodeDTO o) {
		return name.compareToIgnoreCase(o.name);
	}
}
