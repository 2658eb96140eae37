package com.ralnoro.svcs.batch.rest;

import com.ralnoro.svcs.batch.rest.model.BasicResponse;
import com.ralnoro.svcs.batch.rest.model.Service;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Prints an XML response the way JsonDecorator prints JSON: the service name, then one line a
 * text element ("name:\tvalue"), each element with children as its name, its children one tab
 * further in. Elements named in FilterNode are left out; for a status other than 200, 201 or 202
 * only the text elements under the root are printed.
 */
public class XmlDecorator implements ResponseDecorator {

	private List<String> filterNode;

	public void decorate(BasicResponse response, Service service) throws Exception {

		filterNode = service.getFilterNode();

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Doctype declarations are refused, which blocks external entities in the server response.
		dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		Document doc = dbf.newDocumentBuilder().parse(new InputSource(new StringReader(response.getRawResponse())));
		Element root = doc.getDocumentElement();

		System.out.println(EnvironmentContextHolder.get().getConfigFileName().substring(0,
				EnvironmentContextHolder.get().getConfigFileName().indexOf(".")));

		if (response.getStatusCode() == 200 || response.getStatusCode() == 201 || response.getStatusCode() == 202) {
			printChildren(root, "");
		} else {
			for (Element child : childElements(root)) {
				if (childElements(child).isEmpty()) {
					System.out.println(child.getTagName() + " : " + child.getTextContent().trim());
				}
			}
		}
	}

	private void printChildren(Element element, String tab) {
		for (Element child : childElements(element)) {
			if (filterNode != null && filterNode.contains(child.getTagName())) {
				continue;
			}
			if (childElements(child).isEmpty()) {
				System.out.println(tab + "\t" + child.getTagName() + ":\t" + child.getTextContent().trim());
			} else {
				System.out.println(tab + "\t" + child.getTagName());
				printChildren(child, tab + "\t");
			}
		}
	}

	private List<Element> childElements(Element element) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			if (nodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add((Element) nodes.item(i));
			}
		}
		return children;
	}
}
