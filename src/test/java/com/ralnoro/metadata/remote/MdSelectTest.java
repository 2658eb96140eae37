/*
 * Loads a small XML document of metadata objects into MdRepository and runs searches that MdSelect
 * parses from XMLSelect strings. The first test covers a filter along an association path, inverse
 * associations, an or-expression, quotes written as XML entities, and an empty select. The second
 * test sets a date attribute and compares it with GT. Each test loads its own copy of DATA, so the
 * attribute change in the second test does not reach the first.
 */
package com.ralnoro.metadata.remote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.junit.Test;

/**
 * The XMLSelect searches of the metadata stand-in that the registry's unregister and the
 * content server's principal lookup and sync rest on.
 */
public class MdSelectTest {

	/**
	 * Two SoftwareComponents with Ids, two DeployedComponents with the same Name that point at
	 * them through ObjectRef, and two Persons, one of whose names contains an apostrophe; only the
	 * path filter can tell the two deployed components apart.
	 */
	private static final String DATA = "<Metadata ReposId='A1'>"
			+ "<SoftwareComponent Id='sc1' Name='App One'/><SoftwareComponent Id='sc2' Name='App Two'/>"
			+ "<DeployedComponent Name='Svc'><DescriptiveComponent><SoftwareComponent ObjectRef='sc1'/></DescriptiveComponent></DeployedComponent>"
			+ "<DeployedComponent Name='Svc'><DescriptiveComponent><SoftwareComponent ObjectRef='sc2'/></DescriptiveComponent></DeployedComponent>"
			+ "<Person Name=\"O'Neil\" Password='p'/><Person Name='plain' Password='p'/>"
			+ "</Metadata>";

	/**
	 * A null type searches every type, so the or-search on Name finds both SoftwareComponents and
	 * no DeployedComponent.
	 */
	private List<CMetadata> search(MdRepository store, String type, String select) throws MdException {
		return store.search(type, MdSelect.parse(select));
	}

	@Test
	public void associationPathAndQuotedNames() throws Exception {
		MdRepository store = MdRepository.load(new ByteArrayInputStream(DATA.getBytes("UTF-8")));
		// Both DeployedComponents are named Svc; only the one whose ObjectRef points to sc2 passes
		// the nested filter on the referenced component's Name.
		List<CMetadata> found = search(store, null,
				"<XMLSelect search=\"DeployedComponent[@Name='Svc'][DescriptiveComponent/SoftwareComponent[@Name='App Two']]\" />");
		assertEquals(1, found.size());
		assertEquals("App Two", found.get(0).getAssociation("DescriptiveComponent").get(0).getName());
		// the inverse association is kept too
		assertEquals(found.get(0), store.get("sc2").getAssociation("DeployedComponents").get(0));
		assertEquals(0, search(store, null, "<XMLSelect search=\"DeployedComponent[DescriptiveComponent/SoftwareComponent[@Name='None']]\"/>").size());
		assertEquals(2, search(store, null, "<XMLSelect search=\"@Name='App One' or @Name='App Two'\"/>").size());
		// The entities turn into a double-quoted value containing an apostrophe, so the quote
		// inside the name does not end the string.
		assertEquals("O'Neil", search(store, "Person", "<XMLSelect search=\"*[@Name=&quot;O&apos;Neil&quot;]\"/>").get(0).getName());
		// An empty select with type Person returns both Persons unfiltered.
		assertEquals(2, search(store, "Person", "").size());
	}

	@Test
	public void updatedAfterComparesDates() throws Exception {
		MdRepository store = MdRepository.load(new ByteArrayInputStream(DATA.getBytes("UTF-8")));
		CMetadata plain = search(store, "Person", "<XMLSelect search=\"*[@Name='plain']\"/>").get(0);
		// The stored value is later in time than the one in the query, but its day number is
		// smaller, so the match shows that GT compares them as dates and not as text.
		plain.setAttribute("MetadataUpdated", "02Feb2030:10:00:00");
		// The other Person has no MetadataUpdated attribute, so exactly one match is expected.
		List<CMetadata> found = search(store, "Person", "<XMLSelect search=\"*[@MetadataUpdated GT '15Jan2030:09:00:00']\"/>");
		assertEquals(1, found.size());
		assertTrue(found.contains(plain));
	}
}
