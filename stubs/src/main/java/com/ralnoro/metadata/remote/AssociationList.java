/*
 * Stand-in for the metadata server's client API (com.ralnoro.metadata.remote): the objects
 * one metadata object holds under an association name. Adding or removing also updates the
 * inverse association where the store knows one (Members/Trees, SubTrees/ParentTree,
 * DescriptiveComponent/DeployedComponents, IdentityGroups/MemberIdentities,
 * Logins/AssociatedIdentity).
 */
package com.ralnoro.metadata.remote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AssociationList extends ArrayList<CMetadata> {

	private static final long serialVersionUID = 1L;

	private static final Map<String, String> INVERSE = new HashMap<String, String>();

	static {
		inverse("Members", "Trees");
		inverse("SubTrees", "ParentTree");
		inverse("DescriptiveComponent", "DeployedComponents");
		inverse("IdentityGroups", "MemberIdentities");
		inverse("Logins", "AssociatedIdentity");
	}

	private static void inverse(String a, String b) {
		INVERSE.put(a, b);
		INVERSE.put(b, a);
	}

	private final transient CMetadata owner;
	private final String name;

	AssociationList(CMetadata owner, String name) {
		this.owner = owner;
		this.name = name;
	}

	@Override
	public boolean add(CMetadata object) {
		synchronized (owner.getRepository()) {
			if (contains(object)) {
				return false;
			}
			super.add(object);
			owner.touch();
			String other = INVERSE.get(name);
			if (other != null) {
				AssociationList back = object.getAssociation(other);
				if (!back.contains(owner)) {
					back.addOneSide(owner);
				}
			}
			return true;
		}
	}

	@Override
	public boolean remove(Object object) {
		synchronized (owner.getRepository()) {
			if (!super.remove(object)) {
				return false;
			}
			owner.touch();
			String other = INVERSE.get(name);
			if (other != null && object instanceof CMetadata) {
				((CMetadata) object).getAssociation(other).removeOneSide(owner);
			}
			return true;
		}
	}

	void addOneSide(CMetadata object) {
		super.add(object);
		owner.touch();
	}

	void removeOneSide(CMetadata object) {
		super.remove(object);
	}
}
