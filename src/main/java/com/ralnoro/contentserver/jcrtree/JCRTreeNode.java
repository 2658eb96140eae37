package com.ralnoro.contentserver.jcrtree;

import java.util.TreeMap;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * A node of the JCR tree view. Children are read from the repository on demand: a node is
 * <code>interim</code> once its own children are loaded, and <code>populated</code> once its
 * children have their children loaded as well, so the tree can show which of them expand. A node
 * whose children were removed loads them again.
 */
public class JCRTreeNode extends DefaultMutableTreeNode
{
	private static final long serialVersionUID = 1L;

	public Node JCRNode;
	public String fullName;
	public String resName;
	public TreeMap<String, String> DAVprops;
	public boolean populated = false;
	public boolean interim = false;
	public boolean isLocked;
	public boolean isCollection;
	public boolean isCheckedOut;

	public JCRTreeNode(Node node) throws RepositoryException
	{
		JCRNode = node;
		fullName = node.getPath();
		resName = node.getName();
		isLocked = node.isLocked();
		// Folders are collections, and so is any other non-file node with child nodes. A file node
		// never is, even with children.
		isCollection = node.isNodeType("nt:folder") || (!node.isNodeType("nt:file") && node.hasNodes());
		// Only versionable nodes can report true. For any other node the flag stays false.
		isCheckedOut = node.isNodeType("mix:versionable") && node.isCheckedOut();
		setUserObject(resName);
	}

	/**
	 * Loads the children of this node (once) and, when <code>lookAhead</code> is set, the
	 * children of each child.
	 *
	 * @return whether any node was added to the tree
	 */
	public boolean populateCollections(JCRTree tree, boolean lookAhead) throws RepositoryException
	{
		if (populated)
			return false;
		boolean added = false;
		// The repository is read again whenever the child list is empty, so an empty node is
		// re-read on each call until lookAhead marks it populated.
		if (!interim || getChildCount() == 0)
		{
			NodeIterator it = JCRNode.getNodes();
			while (it.hasNext())
			{
				add(new JCRTreeNode(it.nextNode()));
				added = true;
			}
			interim = true;
		}
		if (lookAhead)
		{
			for (int i = 0; i < getChildCount(); i++)
			{
				// Children load with lookAhead off, so recursion stops one level down and the
				// children stay interim.
				if (((JCRTreeNode) getChildAt(i)).populateCollections(tree, false))
					added = true;
			}
			// From here on, every call returns false at once.
			populated = true;
		}
		return added;
	}

	public String toString()
	{
		return resName;
	}
}
