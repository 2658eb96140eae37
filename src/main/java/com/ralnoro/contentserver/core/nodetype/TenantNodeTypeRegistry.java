/*
 * Dispatches each node type query and change to the registry of the tenant that TenantHolder
 * reports as current. The instance built through the public constructor does the dispatching: it
 * serves the construction tenant through its superclass and creates, on first use, one
 * non-dispatching TenantNodeTypeRegistry per further tenant, cached by tenant id. Every registry,
 * dispatching or not, is of this class and so uses the loadBuiltInNodeTypeDefs override. The event
 * channel is remembered and handed to tenant registries as they are created, while the channel's
 * listener stays on the dispatching registry.
 */
package com.ralnoro.contentserver.core.nodetype;

import com.ralnoro.contentserver.db.util.TenantUtils;
import com.ralnoro.framework.commons.holders.TenantHolder;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.jcr.NamespaceRegistry;
import javax.jcr.RepositoryException;
import javax.jcr.nodetype.NoSuchNodeTypeException;

import org.apache.commons.io.IOUtils;
import org.apache.jackrabbit.core.cluster.NodeTypeEventChannel;
import org.apache.jackrabbit.core.fs.FileSystem;
import org.apache.jackrabbit.core.nodetype.EffectiveNodeType;
import org.apache.jackrabbit.core.nodetype.InvalidNodeTypeDefException;
import org.apache.jackrabbit.core.nodetype.NodeTypeConflictException;
import org.apache.jackrabbit.core.nodetype.NodeTypeDefStore;
import org.apache.jackrabbit.core.nodetype.NodeTypeRegistry;
import org.apache.jackrabbit.core.nodetype.NodeTypeRegistryListener;
import org.apache.jackrabbit.spi.Name;
import org.apache.jackrabbit.spi.QNodeTypeDefinition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Node type registry that keeps the node types each tenant registers apart (besides the built-in
 * ones and the content server's own, nodetypes.cnd): every tenant has a
 * registry of its own, which stores its custom node types in the tenant's folder
 * (<code>/tenants/&lt;tenant id&gt;</code>) of the repository file system. The tenant current at
 * construction is served by this instance.
 */
public class TenantNodeTypeRegistry extends NodeTypeRegistry {
	private static Logger log = LoggerFactory.getLogger(TenantNodeTypeRegistry.class);

	/**
	 * A classpath resource name relative to this class's package; it is also passed to loadCND as
	 * the source name.
	 */
	private static final String NODETYPES = "nodetypes.cnd";

	/**
	 * Maps a tenant id to its registry. It is null for the non-dispatching registries of other
	 * tenants, and on the dispatching one until the superclass constructor has returned.
	 */
	private Map<Integer, NodeTypeRegistry> tenantRegistries;
	private final NamespaceRegistry nsReg;
	private final FileSystem fs;
	/**
	 * The last channel passed to setEventChannel; tenant registries created afterwards are
	 * connected to it.
	 */
	private NodeTypeEventChannel eventChannel;

	public TenantNodeTypeRegistry(NamespaceRegistry nsReg, FileSystem fs) throws RepositoryException {
		this(nsReg, fs, true);
	}

	/**
	 * A dispatching value of false builds a registry that serves only the tenant current at its
	 * creation, since its map stays null.
	 */
	private TenantNodeTypeRegistry(NamespaceRegistry nsReg, FileSystem fs, boolean dispatching)
			throws RepositoryException {
		// The superclass gets the file system derived while the current tenant is set, so custom
		// node types are stored per tenant.
		super(nsReg, TenantUtils.tenantFileSystem(fs));
		this.nsReg = nsReg;
		this.fs = fs;
		// the registry of another tenant serves that tenant only and does not dispatch
		if (dispatching) {
			this.tenantRegistries = new HashMap<Integer, NodeTypeRegistry>();
			this.tenantRegistries.put(TenantHolder.get().getId(), this);
		}
	}

	/**
	 * Jackrabbit's built-in node types and the content server's own (nodetypes.cnd beside this
	 * class).
	 */
	protected void loadBuiltInNodeTypeDefs(NodeTypeDefStore store) throws RepositoryException {
		super.loadBuiltInNodeTypeDefs(store);
		// The resource is read as UTF-8, whatever the platform default charset is.
		Reader in = new InputStreamReader(TenantNodeTypeRegistry.class.getResourceAsStream(NODETYPES),
				StandardCharsets.UTF_8);
		try {
			store.loadCND(in, NODETYPES);
		} catch (Exception e) {
			throw new RepositoryException("Unable to read " + NODETYPES, e);
		} finally {
			// Closes the reader whether loading succeeded or failed, ignoring any close errors.
			IOUtils.closeQuietly(in);
		}
	}


	/**
	 * The registry of the current tenant (this instance while it is being built).
	 */
	private synchronized NodeTypeRegistry getTenantRegistry() {
		// A null map means this is a non-dispatching tenant registry or that the superclass
		// constructor is still running; in either case this instance answers itself.
		if (tenantRegistries == null) {
			return this;
		}
		NodeTypeRegistry ret = tenantRegistries.get(TenantHolder.get().getId());
		if (ret == null) {
			try {
				// Built while the new tenant is current, so its file system and built-in loading
				// are for that tenant.
				ret = new TenantNodeTypeRegistry(nsReg, fs, false);
			} catch (RepositoryException e) {
				log.error("Unable to create the node type registry of tenant " + TenantHolder.get().getId(), e);
				throw new IllegalStateException(e);
			}
			if (eventChannel != null) {
				// The new registry is attached to the channel first; resetting the listener
				// afterwards undoes any switch of the listener to it, so incoming events are
				// routed by the current tenant like other calls.
				ret.setEventChannel(eventChannel);
				// external events keep going through the dispatching registry
				eventChannel.setListener(this);
			}
			// Cached per tenant id; because the method is synchronized, concurrent first calls for
			// a tenant build only one registry.
			tenantRegistries.put(TenantHolder.get().getId(), ret);
		}
		return ret;
	}

	/**
	 * An identity comparison: when the current tenant's registry is this instance, the work must
	 * go to super, because calling the public method on this would dispatch again.
	 */
	private boolean isOwn(NodeTypeRegistry reg) {
		return reg == this;
	}

	public Name[] getRegisteredNodeTypes() {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.getRegisteredNodeTypes() : reg.getRegisteredNodeTypes();
	}

	/**
	 * Registration goes only to the current tenant's registry, so other tenants' registries do not
	 * receive the definition.
	 */
	public EffectiveNodeType registerNodeType(QNodeTypeDefinition ntd)
			throws InvalidNodeTypeDefException, RepositoryException {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.registerNodeType(ntd) : reg.registerNodeType(ntd);
	}

	public void registerNodeTypes(Collection<QNodeTypeDefinition> ntDefs)
			throws InvalidNodeTypeDefException, RepositoryException {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.registerNodeTypes(ntDefs);
		} else {
			reg.registerNodeTypes(ntDefs);
		}
	}

	public void unregisterNodeTypes(Set<Name> ntNames) throws NoSuchNodeTypeException, RepositoryException {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.unregisterNodeTypes(ntNames);
		} else {
			reg.unregisterNodeTypes(ntNames);
		}
	}

	public void unregisterNodeType(Name ntName) throws NoSuchNodeTypeException, RepositoryException {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.unregisterNodeType(ntName);
		} else {
			reg.unregisterNodeType(ntName);
		}
	}

	public EffectiveNodeType reregisterNodeType(QNodeTypeDefinition ntd)
			throws NoSuchNodeTypeException, InvalidNodeTypeDefException, RepositoryException {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.reregisterNodeType(ntd) : reg.reregisterNodeType(ntd);
	}

	public EffectiveNodeType getEffectiveNodeType(Name ntName) throws NoSuchNodeTypeException {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.getEffectiveNodeType(ntName) : reg.getEffectiveNodeType(ntName);
	}

	public EffectiveNodeType getEffectiveNodeType(Name primary, Set<Name> mixins)
			throws NodeTypeConflictException, NoSuchNodeTypeException {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.getEffectiveNodeType(primary, mixins) : reg.getEffectiveNodeType(primary, mixins);
	}

	public EffectiveNodeType getEffectiveNodeType(Set<Name> mixins)
			throws NodeTypeConflictException, NoSuchNodeTypeException {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.getEffectiveNodeType(mixins) : reg.getEffectiveNodeType(mixins);
	}

	public Set<Name> getDependentNodeTypes(Name nodeTypeName) throws NoSuchNodeTypeException {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.getDependentNodeTypes(nodeTypeName) : reg.getDependentNodeTypes(nodeTypeName);
	}

	public QNodeTypeDefinition getNodeTypeDef(Name nodeTypeName) throws NoSuchNodeTypeException {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.getNodeTypeDef(nodeTypeName) : reg.getNodeTypeDef(nodeTypeName);
	}

	public boolean isRegistered(Name nodeTypeName) {
		NodeTypeRegistry reg = getTenantRegistry();
		return isOwn(reg) ? super.isRegistered(nodeTypeName) : reg.isRegistered(nodeTypeName);
	}

	public void addListener(NodeTypeRegistryListener listener) {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.addListener(listener);
		} else {
			reg.addListener(listener);
		}
	}

	public void removeListener(NodeTypeRegistryListener listener) {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.removeListener(listener);
		} else {
			reg.removeListener(listener);
		}
	}

	/**
	 * External events are applied to the registry of the tenant that is current on the calling
	 * thread.
	 */
	public void externalRegistered(Collection<QNodeTypeDefinition> ntDefs)
			throws RepositoryException, InvalidNodeTypeDefException {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.externalRegistered(ntDefs);
		} else {
			reg.externalRegistered(ntDefs);
		}
	}

	public void externalReregistered(QNodeTypeDefinition ntDef)
			throws NoSuchNodeTypeException, InvalidNodeTypeDefException, RepositoryException {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.externalReregistered(ntDef);
		} else {
			reg.externalReregistered(ntDef);
		}
	}

	public void externalUnregistered(Collection<Name> ntNames) throws RepositoryException, NoSuchNodeTypeException {
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.externalUnregistered(ntNames);
		} else {
			reg.externalUnregistered(ntNames);
		}
	}

	/**
	 * The field is set before dispatch so that later tenant registries get the channel; the call
	 * itself reaches only the current tenant's registry.
	 */
	public void setEventChannel(NodeTypeEventChannel eventChannel) {
		this.eventChannel = eventChannel;
		NodeTypeRegistry reg = getTenantRegistry();
		if (isOwn(reg)) {
			super.setEventChannel(eventChannel);
		} else {
			reg.setEventChannel(eventChannel);
		}
	}
}
