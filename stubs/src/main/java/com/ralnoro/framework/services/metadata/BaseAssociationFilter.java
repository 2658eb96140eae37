/*
 * Stand-in for the platform framework's metadata filter (com.ralnoro.framework.services.metadata):
 * a search of the metadata store by an XMLSelect expression (see MdSelect). The template only
 * says which associations a real server would send along; the store always gives whole objects.
 */
package com.ralnoro.framework.services.metadata;

import com.ralnoro.metadata.remote.CMetadata;
import com.ralnoro.metadata.remote.MdException;
import com.ralnoro.metadata.remote.MdRepository;
import com.ralnoro.metadata.remote.MdSelect;
import com.ralnoro.services.ServiceException;
import com.ralnoro.services.information.FilterComponent;
import com.ralnoro.services.information.FilterInterface;

import java.util.ArrayList;
import java.util.List;

public class BaseAssociationFilter implements FilterInterface {

	private String xmlSelect;
	private String template;
	private String type;
	private int flags;
	private FilterComponent component;

	public void setXMLSelect(String xmlSelect) {
		this.xmlSelect = xmlSelect;
	}

	public void setOMRTemplate(String template) {
		this.template = template;
	}

	public void setOMRFlags(int flags) {
		this.flags = flags;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setFilterComponent(FilterComponent component) {
		this.component = component;
	}

	public List<CMetadata> select(MdRepository repository) throws ServiceException {
		MdSelect select;
		try {
			select = MdSelect.parse(xmlSelect);
		} catch (MdException e) {
			throw new ServiceException(e.getMessage(), e);
		}
		List<CMetadata> found = new ArrayList<CMetadata>();
		for (CMetadata object : repository.search(type != null ? type : select.getType(), select)) {
			if (component == null || component.accept(object)) {
				found.add(object);
			}
		}
		return found;
	}
}
