/*
 * Runs a Swing desktop browser for a JCR repository. The main frame shows the node tree on the
 * left and, for the selected node, a sorted property table and its system-view XML on the right.
 * miOpen_Action has to run first, because it fills the shared r, session, workspace and nsr fields
 * that most other actions read. It reaches the repository either through a URL-based remote
 * repository or by registering a local Jackrabbit repository in JNDI, and then builds the root
 * JCRTreeNode. Tree children load lazily through JCRTreeNode.populateCollections, and every menu
 * item shares one ProcessActions listener that routes to the miXxx_Action methods. Modal dialogs
 * leave their input in fields that the caller reads after they close, and drag and drop copies
 * local files in or writes an nt:file's data out to a temp file.
 */
package com.ralnoro.contentserver.jcrtree;

import com.ralnoro.contentserver.core.jndi.SASRegistryHelper;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.font.FontRenderContext;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.Vector;

import javax.jcr.NamespaceException;
import javax.jcr.NamespaceRegistry;
import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.PathNotFoundException;
import javax.jcr.Property;
import javax.jcr.PropertyIterator;
import javax.jcr.PropertyType;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.Value;
import javax.jcr.ValueFactory;
import javax.jcr.ValueFormatException;
import javax.jcr.Workspace;
import javax.jcr.nodetype.PropertyDefinition;
import javax.jcr.query.Query;
import javax.jcr.version.Version;
import javax.jcr.version.VersionHistory;
import javax.jcr.version.VersionIterator;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.jackrabbit.core.NodeImpl;
import org.apache.jackrabbit.core.jndi.RegistryHelper;
import org.apache.jackrabbit.rmi.repository.URLRemoteRepository;

/**
 * <p>Title:JCR TreeTable</p>
 * <p>Description: class to connect to a JCR repository and list the folders and</p>
 * <p>resources to allow the properties to be examined.</p>
 */
public class JCRTree extends JFrame implements TreeSelectionListener, ClipboardOwner
{
	private static final long serialVersionUID = 1L;
	private final static boolean traceEnabled = false;
	protected static final TimeZone gmtZone = TimeZone.getTimeZone("GMT");

	/**
	 * Every user-visible label and message format is looked up by key in this bundle, so a new key
	 * must also be added to the Resources properties on the classpath.
	 */
	private static ResourceBundle RB = ResourceBundle.getBundle(
			"com.ralnoro.contentserver.jcrtree.Resources");
	private JTree jTree;
	private JTable jTable;
	private JSplitPane sp;
	private JLabel status;
	/**
	 * Read-only text area for the XML tab, refilled by valueChanged with the system view of the
	 * selected node or with an error message.
	 */
	private JTextArea xmlText = new JTextArea();
	/**
	 * Parallel lists behind the property table: row i shows resNameVector[i] in the name column
	 * and resValueVector[i] in the value column. setupVectors refills both together so their
	 * indexes stay aligned.
	 */
	private Vector<String> resNameVector = new Vector<String>();
	private Vector<String> resValueVector = new Vector<String>();
	/**
	 * Table model over the two vectors; after the vectors change, callers must fire
	 * fireTableDataChanged on it, because it only reads them when the table repaints.
	 */
	private javax.swing.table.TableModel tbModel = null;
	private String userid = null;
	private String password = null;
	private String reposHome;
	private String configFile;

	/**
	 * Root node of the tree for the current workspace; it is replaced by miOpen_Action, by the
	 * workspace selector and by a refresh with no selection.
	 */
	private JCRTreeNode top = null;
	private DefaultTreeModel dtModel = null;
	private JPopupMenu treeMenu;
	private JMenuItem miCopyClipboard;
	private JMenuItem miCopyUUIDClipboard;

	/**
	 * Screen size saved in the constructor so HexDisplayDlg can centre itself horizontally on the
	 * screen.
	 */
	private int screenHeight;
	private int screenWidth;
	/**
	 * Holds the optional JCRTree.properties values read once by the static block below.
	 */
	private static Properties properties = new Properties();

	private static int FRAME_WIDTH = 900;
	private static int FRAME_HEIGHT = 680;
	private static Color COLOR_TABLE_BACKGROUND = Color.WHITE;
	private static Color COLOR_TREE_BACKGROUND = Color.WHITE;
	/**
	 * Static initializers run in textual order, so this is derived from the default white
	 * background before the static block reads JCRTree.properties; a tree.background.color
	 * override does not change it.
	 */
	private static Color COLOR_TREE_SELECTION = COLOR_TREE_BACKGROUND.darker();
	private static Color COLOR_TABLE_FOREGROUND = Color.BLUE;
	private static Color COLOR_TREE_FOREGROUND = Color.BLUE;
	private static Color COLOR_TABLE_BACKGROUND_COLUMN1 = new Color(248, 248, 248);
	private static Color COLOR_TABLE_FOREGROUND_COLUMN1 = Color.BLUE;
	private static final Font treeFont = new Font("SanSerif", Font.PLAIN, 11);
	private static final Font tableFont = new Font("SanSerif", Font.PLAIN, 11);
	private static final Font tableFontBold = new Font("SanSerif", Font.BOLD, 11);

	private static final Font DIALOG_FONT = new Font("SanSerif", Font.PLAIN, 11);
	private static final String P_WINDOWHEIGHT = "window.height";
	private static final String P_WINDOWWIDTH = "window.width";
	private static final String P_TBBC = "table.background.color";
	private static final String P_TBFC = "table.foreground.color";
	private static final String P_TRBC = "tree.background.color";
	private static final String P_TRFC = "tree.foreground.color";
	private static final String P_TBBCC1 = "table.background.color.column1";
	private static final String P_TBFCC1 = "table.foreground.color.column1";
	private static final String version = "2.0.0";

	/**
	 * Directory where WebDAVTransferable writes the temporary file handed out when a node is
	 * dragged out of the tree.
	 */
	private static final String tmpdir = System.getProperty("java.io.tmpdir");

	// optional overrides of window size and colors from JCRTree.properties
	static
	{
		// Reads JCRTree.properties from the working directory. If the file is absent,
		// FileInputStream throws FileNotFoundException, an IOException, which is swallowed so the
		// defaults above stay. Sizes are plain integers and colors use the "r,g,b" form parsed by
		// ColorFromRGB.
		try
		{
			FileInputStream fin = new FileInputStream("JCRTree.properties");

			properties.load(fin);
			String p = null;

			p = (String) properties.get(P_WINDOWWIDTH);
			if (p != null)
				FRAME_WIDTH = Integer.parseInt(p);
			p = (String) properties.get(P_WINDOWHEIGHT);
			if (p != null)
				FRAME_HEIGHT = Integer.parseInt(p);
			p = (String) properties.get(P_TBBC);
			if (p != null)
				COLOR_TABLE_BACKGROUND = ColorFromRGB(p);
			p = (String) properties.get(P_TBFC);
			if (p != null)
				COLOR_TABLE_FOREGROUND = ColorFromRGB(p);
			p = (String) properties.get(P_TRBC);
			if (p != null)
				COLOR_TREE_BACKGROUND = ColorFromRGB(p);
			p = (String) properties.get(P_TRFC);
			if (p != null)
				COLOR_TREE_FOREGROUND = ColorFromRGB(p);
			p = (String) properties.get(P_TBBCC1);
			if (p != null)
				COLOR_TABLE_BACKGROUND_COLUMN1 = ColorFromRGB(p);
			p = (String) properties.get(P_TBFCC1);
			if (p != null)
				COLOR_TABLE_FOREGROUND_COLUMN1 = ColorFromRGB(p);
		}
		catch (IOException e)
		{}
	}

	/**
	 * Node icons are loaded through the class loader, so the gif files must sit in the jcrtree
	 * package on the classpath.
	 */
	private ImageIcon colImage = new ImageIcon(getClass().getClassLoader().getResource(
			"com/ralnoro/contentserver/jcrtree/collection.gif"));
	private ImageIcon lockedColImage = new ImageIcon(getClass().getClassLoader().getResource(
			"com/ralnoro/contentserver/jcrtree/lockedcollection.gif"));
	private ImageIcon resImage = new ImageIcon(getClass().getClassLoader().getResource(
			"com/ralnoro/contentserver/jcrtree/resource.gif"));
	private ImageIcon lockedResImage = new ImageIcon(getClass().getClassLoader().getResource(
			"com/ralnoro/contentserver/jcrtree/lockedresource.gif"));
	private ImageIcon checkedOutResImage = new ImageIcon(getClass().getClassLoader()
			.getResource("com/ralnoro/contentserver/jcrtree/checkedoutresource.gif"));
	private ImageIcon lockedCheckedOutResImage = new ImageIcon(getClass().getClassLoader()
			.getResource("com/ralnoro/contentserver/jcrtree/lcoresource.gif"));

	/**
	 * History of configuration file paths, shared by OpenDlg as its editable combo box and saved
	 * to historyFileName when the window closes.
	 */
	HistoryComboBox hCombo = new HistoryComboBox();
	/**
	 * Bare file name here; the constructor prefixes it with user.home so the history lives in the
	 * user's home directory.
	 */
	public String historyFileName = "jctree.history.dat";

	// Menu items
	JMenuBar mainMenuBar;
	JMenu fileMenu;
	JMenu editMenu;
	JMenu viewMenu;
	JMenu vmenu;
	JMenu helpMenu;
	JMenuItem miOpen;
	JMenuItem miTest1;
	JMenuItem miExit;
	JMenuItem miDelete;
	JMenuItem miAdd;
	JMenuItem miModify;
	JMenuItem miClone;
	JMenuItem miRefresh1;
	JMenuItem miRefresh2;
	JMenuItem miSearch;
	JMenuItem miContents;
	JMenuItem miVersion;
	JMenuItem miCheckout;
	JMenuItem miCheckin;
	JMenuItem miVHReport;
	JMenuItem miAbout;
	JMenuItem miLock;
	JMenuItem miUnlock;
	JMenuItem miImport;
	JMenuItem miExport;
	JCheckBoxMenuItem miDetails;
	JOptionPane chk = new JOptionPane();

	DocumentBuilderFactory factory = null;
	DocumentBuilder builder = null;
	JComboBox workspacesList = new JComboBox();
	/**
	 * Drag-out state: inDragDrop is set once the temp file has been written and cleared at
	 * dragDropEnd.
	 */
	boolean inDragDrop = false;
	/**
	 * Set from the Details check box in the View menu through miDetails_Action.
	 */
	boolean allProp = false;

	/**
	 * Temp file created for the current drag by WebDAVTransferable.getTransferData; it is reused
	 * within one drag and reset to null in dragDropEnd so the next drag writes a fresh file.
	 */
	File dndFile = null;
	String dndString = null;

	/**
	 * <p>Parse a color given as "r,g,b".</p>
	 */
	private static Color ColorFromRGB(String RGBString)
	{
		// The three channels default to 0 and keep that value if their part cannot be parsed.
		int r = 0;
		int g = 0;
		int b = 0;

		// Splits on the first two commas, and everything after the second comma is the blue part.
		// For "10,20,30": the first comma is at 2, giving r=10; the next is at 5, giving g=20;
		// substring(6) gives b=30.
		try
		{
			String colval = null;
			int p1 = 0;
			int p2 = RGBString.indexOf(',', p1);

			colval = RGBString.substring(p1, p2);
			r = Integer.parseInt(colval);

			p1 = p2 + 1;
			p2 = RGBString.indexOf(',', p1);

			colval = RGBString.substring(p1, p2);
			g = Integer.parseInt(colval);

			p1 = p2 + 1;
			p2 = RGBString.indexOf(',', p1);

			colval = RGBString.substring(p1);
			b = Integer.parseInt(colval);
		}
		catch (NumberFormatException e)
		{ /* r = g = b - 0 if cannot parse */
		}

		// On a NumberFormatException, the failing part and any later part stay 0, so "10,x,30"
		// yields (10,0,0). Values outside 0..255 make the Color constructor throw
		// IllegalArgumentException.
		return new Color(r, g, b);
	}

	// main frame for application
	public JCRTree(String url)
	{
		// Failure to set the platform look and feel is ignored and leaves the Swing default in
		// place.
		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e1)
		{}
		setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		setTitle(MessageFormat.format(RB.getString("JCRTree.application.fmt.txt"), version));
		// The wait cursor and splash stay up until the end of the constructor, where both are
		// cleared just before the frame is shown.
		Splash splashWin = new Splash(this, 15000);
		Toolkit toolkit = Toolkit.getDefaultToolkit();
		Dimension dim = toolkit.getScreenSize();

		screenHeight = dim.height;
		screenWidth = dim.width;
		// Centres the frame on the screen: on a 1920x1080 screen with the default 900x680 size,
		// the origin is ((1920-900)/2, (1080-680)/2) = (510, 200).
		setBounds((screenWidth - FRAME_WIDTH) / 2, (screenHeight - FRAME_HEIGHT) / 2, FRAME_WIDTH,
				FRAME_HEIGHT);
		getContentPane().setLayout(new BorderLayout());

		// top is still null while the constructor runs, so the model starts with no root and the
		// tree stays empty until miOpen_Action calls dtModel.setRoot.
		if (url.length() > 0 && top != null)
		{
			top.resName = top.fullName;
			dtModel = new JCRTreeModel(top);
		}
		else
		{
			// A root cannot be passed as null to this constructor, so a placeholder node is given
			// and then cleared with setRoot(null).
			dtModel = new JCRTreeModel(new DefaultMutableTreeNode());
			dtModel.setRoot(null);
		}
		jTree = new DNDTree(dtModel, true, true)
		{
			private static final long serialVersionUID = 1L;

			public String getPathName(TreePath path)
			{
				Object o = path.getLastPathComponent();
				if (o instanceof JCRTreeNode)
					return ((JCRTreeNode) o).fullName;
				else
					return null;
			}
		};
		// Selecting a node runs valueChanged, which fills the property table and the XML tab.
		jTree.addTreeSelectionListener(this);
		// Expanding a node loads its children on demand through TreeExpansionHandler.
		jTree.addTreeExpansionListener(new TreeExpansionHandler());
		jTree.getModel().addTreeModelListener(new TreeModelListener()
		{
			// Uses the first changed child, or the root when the event carries none, and assumes
			// it is a JCRTreeNode; the node's properties are re-read from the repository so the
			// table shows current values after nodeChanged.
			public void treeNodesChanged(TreeModelEvent evt)
			{
				Object[] children = evt.getChildren();
				JCRTreeNode dtNode = (JCRTreeNode) (children != null ? children[0] : evt
						.getTreePath().getLastPathComponent());

				// The properties are read again from the repository here rather than taken from
				// the cache, so nodeChanged calls after checkin, checkout or a version refresh
				// show the current values.
				dtNode.DAVprops = getProperties(dtNode);
				setupVectors(dtNode.DAVprops);
				((AbstractTableModel) tbModel).fireTableDataChanged();
			}

			public void treeStructureChanged(TreeModelEvent evt)
			{}

			public void treeNodesInserted(TreeModelEvent evt)
			{}

			public void treeNodesRemoved(TreeModelEvent evt)
			{}
		});
		jTree.setBackground(COLOR_TREE_BACKGROUND);
		// Two-column model; the row count and cells come straight from the shared vectors, so a
		// row only exists while both vectors contain that index.
		tbModel = new AbstractTableModel()
		{
				private static final long serialVersionUID = 1L;
							private final String[] colNames =
					{ RB.getString("JCRTree.namecolumnlabel.txt"),
					RB.getString("JCRTree.valuecolumnlabel.txt") };

			public String getColumnName(int col)
			{
				return colNames[col].toString();
			}

			public int getColumnCount()
			{
				return 2;
			}

			public int getRowCount()
			{
				return resNameVector.size();
			}

			public Object getValueAt(int row, int col)
			{
				if (col == 0)
					return resNameVector.elementAt(row);
				else
					return resValueVector.elementAt(row);
			}
		};

		jTable = new JTable(tbModel);
		jTable.setGridColor(COLOR_TREE_SELECTION);
		jTable.setForeground(COLOR_TABLE_FOREGROUND);
		jTable.setBackground(COLOR_TABLE_BACKGROUND);
		jTable.setFont(tableFont);
		// The custom renderer is set on column 0 only, giving property names the column1 colors
		// and a bold font, while values use the table's own colors.
		CustomTableCellRenderer renderer = new CustomTableCellRenderer();

		renderer.setBackground(COLOR_TABLE_BACKGROUND_COLUMN1);
		renderer.setForeground(COLOR_TABLE_FOREGROUND_COLUMN1);
		renderer.setFont(tableFontBold);
		jTable.getColumnModel().getColumn(0).setCellRenderer(renderer);

		// Starting widths are 75 for names and 375 for values.
		for (int i = 0; i < 2; i++)
		{
			if (i == 0)
			{
				TableColumn col = jTable.getColumnModel().getColumn(0);

				col.setWidth(75);
				col.setPreferredWidth(75);
				col.sizeWidthToFit();
			}
			else
			{
				TableColumn col = jTable.getColumnModel().getColumn(1);

				col.setWidth(375);
				col.setPreferredWidth(375);
			}
		}

		// With AUTO_RESIZE_LAST_COLUMN, extra width from resizing goes to the value column.
		jTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);
		jTable.setShowGrid(false);
		jTable.setIntercellSpacing(new Dimension(0, 0));
		jTable.getColumnModel().setColumnMargin(2);

		// Create a JTabbedPane, and add the tables to pages
		JScrollPane treePane = new JScrollPane(jTree);
		// The table scroll pane and its viewport get the table background so the area below the
		// last row matches the table.
		JScrollPane tablePane = new JScrollPane(jTable);
		tablePane.setBackground(COLOR_TABLE_BACKGROUND);
		tablePane.getViewport().setBackground(COLOR_TABLE_BACKGROUND);

		// Keeps the tree pane at least 190 pixels wide when the divider is dragged.
		treePane.setMinimumSize(new Dimension(190, treePane.getPreferredSize().height));
		this.sp = new JSplitPane();
		this.sp.setDividerLocation(0.33);

		JTabbedPane tabbedPane = new JTabbedPane();
		String tabLabel = RB.getString("JCRTree.tabletab.label.txt");
		String tabDesc = RB.getString("JCRTree.tabletab.desc.txt");

		tabbedPane.addTab(tabLabel, null, tablePane, tabDesc);
		tabLabel = RB.getString("JCRTree.xmltab.label.txt");
		tabDesc = RB.getString("JCRTree.xmltab.desc.txt");
		xmlText.setEditable(false);
		tabbedPane.addTab(tabLabel, null, new JScrollPane(xmlText), tabDesc);
		tabbedPane.setSelectedIndex(0);
		this.sp.setLeftComponent(treePane);
		this.sp.setRightComponent(tabbedPane);

		// Discontiguous multi-selection is used by delete, lock and unlock, which walk
		// getSelectionPaths; the other actions act on the last selected node.
		jTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
		jTree.setShowsRootHandles(true);

		CustomBasicRenderer btcr = new CustomBasicRenderer();

		btcr.setBackgroundNonSelectionColor(COLOR_TREE_BACKGROUND);
		btcr.setBackgroundSelectionColor(COLOR_TREE_SELECTION);
		btcr.setTextSelectionColor(Color.WHITE);
		btcr.setFont(treeFont);
		jTree.setCellRenderer(btcr);
		jTree.setEditable(false);
		jTree.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				// show the tree menu at the mouse location
				int selectedRow = jTree.getRowForLocation(e.getX(), e.getY());

				// getRowForLocation returns -1 when the pointer is not over a row, so no popup
				// opens there. A right click selects the row first so the popup actions work on
				// the clicked node.
				if ((selectedRow != -1) && (SwingUtilities.isRightMouseButton(e)))
				{
					jTree.setSelectionRow(selectedRow);
					treeMenu.show(jTree, e.getX(), e.getY());
				}
			}
		});

		// One listener instance serves every menu and popup item and routes by event source.
		ProcessActions processAction = new ProcessActions();

		mainMenuBar = new JMenuBar();
		fileMenu = new JMenu(RB.getString("JCRTree.menu.file.txt"));
		editMenu = new JMenu(RB.getString("JCRTree.menu.edit.txt"));
		viewMenu = new JMenu(RB.getString("JCRTree.menu.view.txt"));
		vmenu = new JMenu(RB.getString("JCRTree.menu.versioning.txt"));
		helpMenu = new JMenu(RB.getString("JCRTree.menu.help.txt"));

		miOpen = new JMenuItem(RB.getString("JCRTree.menu.file.open.txt"));
		miOpen.addActionListener(processAction);
		fileMenu.add(miOpen);
		fileMenu.addSeparator();
		miExit = new JMenuItem(RB.getString("JCRTree.menu.file.exit.txt"));
		fileMenu.add(miExit);
		miExit.addActionListener(processAction);
		mainMenuBar.add(fileMenu);

		miDelete = new JMenuItem(RB.getString("JCRTree.menu.edit.delete.txt"));

		// The Delete key triggers miDelete_Action while the frame has focus.
		miDelete.setAccelerator(KeyStroke.getKeyStroke("DELETE"));
		editMenu.add(miDelete);
		miDelete.addActionListener(processAction);
		miAdd = new JMenuItem(RB.getString("JCRTree.menu.edit.add.txt"));
		editMenu.add(miAdd);
		miAdd.addActionListener(processAction);
		miModify = new JMenuItem(RB.getString("JCRTree.menu.edit.modify.txt"));
		editMenu.add(miModify);
		miModify.addActionListener(processAction);
		miClone = new JMenuItem(RB.getString("JCRTree.menu.edit.clone.txt"));
		editMenu.add(miClone);
		miClone.addActionListener(processAction);
		mainMenuBar.add(editMenu);
		miRefresh1 = new JMenuItem(RB.getString("JCRTree.menu.view.refresh.txt"));
		// Two separate refresh items exist because a Swing menu item can sit in one menu at a
		// time: miRefresh1 goes in the View menu and miRefresh2 in the tree popup, and both
		// dispatch to miRefresh2_Action.
		miRefresh2 = new JMenuItem(RB.getString("JCRTree.menu.view.refresh.txt"));
		miSearch = new JMenuItem(RB.getString("JCRTree.menu.view.search.txt"));
		// A check box item, but its handler only opens the hex view of the selected node's
		// jcr:data and ignores the check state.
		miContents = new JCheckBoxMenuItem(RB.getString("JCRTree.menu.view.contents.txt"), false);
		miSearch.addActionListener(processAction);
		miDetails = new JCheckBoxMenuItem(RB.getString("JCRTree.menu.view.details.txt"), false);
		miDetails.addActionListener(processAction);
		viewMenu.add(miDetails);
		viewMenu.add(miRefresh1);
		miRefresh1.addActionListener(processAction);
		viewMenu.add(miSearch);
		viewMenu.add(miContents);
		miContents.addActionListener(processAction);
		mainMenuBar.add(viewMenu);
		miVersion = new JMenuItem(RB.getString("JCRTree.menu.view.version.txt"));
		vmenu.add(miVersion);
		miVersion.addActionListener(processAction);
		miCheckin = new JMenuItem(RB.getString("JCRTree.menu.view.checkin.txt"));
		vmenu.add(miCheckin);
		miCheckin.addActionListener(processAction);
		miCheckout = new JMenuItem(RB.getString("JCRTree.menu.view.checkout.txt"));
		vmenu.add(miCheckout);
		miCheckout.addActionListener(processAction);
		// This label is a literal rather than a bundle key.
		miVHReport = new JMenuItem("Version History");
		vmenu.add(miVHReport);
		miVHReport.addActionListener(processAction);
		mainMenuBar.add(vmenu);
		miLock = new JMenuItem(RB.getString("JCRTree.menu.view.lock.txt"));
		viewMenu.add(miLock);
		miLock.addActionListener(processAction);
		miUnlock = new JMenuItem(RB.getString("JCRTree.menu.view.unlock.txt"));
		viewMenu.add(miUnlock);
		miUnlock.addActionListener(processAction);
		miAbout = new JMenuItem(RB.getString("JCRTree.menu.help.about.txt"));
		helpMenu.add(miAbout);
		miAbout.addActionListener(processAction);
		mainMenuBar.add(helpMenu);
		setJMenuBar(mainMenuBar);

		// tree menu
		treeMenu = new JPopupMenu();
		treeMenu.setInvoker(jTree);
		treeMenu.setVisible(false);
		miCopyClipboard = new JMenuItem("Copy URI to clipboard");
		treeMenu.add(miCopyClipboard);
		miCopyClipboard.addActionListener(processAction);
		miCopyUUIDClipboard = new JMenuItem("Copy UUID to clipboard");
		treeMenu.add(miCopyUUIDClipboard);
		miCopyUUIDClipboard.addActionListener(processAction);
		miImport = new JMenuItem("Import");
		treeMenu.add(miImport);
		miImport.addActionListener(processAction);
		miExport = new JMenuItem("Export");
		treeMenu.add(miExport);
		miExport.addActionListener(processAction);
		treeMenu.add(miRefresh2);
		miRefresh2.addActionListener(processAction);
		// A Swing component has one parent, so adding miLock and miUnlock to the popup removes
		// them from the View menu where they were added above.
		treeMenu.add(miLock);
		treeMenu.add(miUnlock);

		// Builds the history path, for example the home directory plus the separator plus
		// jctree.history.dat, before loading it into hCombo.
		String userHome = System.getProperty("user.home");
		String fileSeparator = System.getProperty("file.separator");

		if (userHome != null)
			this.historyFileName = userHome + fileSeparator + this.historyFileName;
		hCombo.load(historyFileName);
		hCombo.setPreferredSize(new Dimension(280, hCombo.getPreferredSize().height));

		// Closing the window saves the history and exits the JVM; miExit_Action posts a
		// WINDOW_CLOSING event so it goes through this same path.
		WindowListener wndCloser = new WindowAdapter()
		{
			public void windowClosing(WindowEvent e)
			{
				hCombo.save(historyFileName);
				exit();
			}
		};

		addWindowListener(wndCloser);

		getContentPane().add(this.sp, BorderLayout.CENTER);
		// The status bar shows ">" when idle and holds repository error messages set by the
		// actions.
		status = new JLabel(">", JLabel.CENTER);
		status.setHorizontalAlignment(JLabel.LEFT);
		status.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		getContentPane().add(status, BorderLayout.SOUTH);
		// Workspace selector above the split pane, filled and wired by miOpen_Action.
		getContentPane().add(workspacesList, BorderLayout.NORTH);
		this.validate();
		try
		{
			// Keeps the splash visible for 1.5 seconds before the frame is shown.
			Thread.sleep(1500);
		}
		catch (InterruptedException e1)
		{}

		setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		splashWin.dispose();
		this.setVisible(true);
	}

	/**
	 * Collects the node's properties into a TreeMap so the table lists names in ascending order.
	 * Values are display strings, not typed values.
	 */
	protected TreeMap<String, String> getProperties(JCRTreeNode node)
	{
		TreeMap<String, String> ht = new TreeMap<String, String>();
		Node _node = node.JCRNode;

		try
		{
			PropertyIterator props = _node.getProperties();

			while (props.hasNext())
			{
				Property p = props.nextProperty();
				PropertyDefinition pd = p.getDefinition();
				String value;

				// Multi-valued properties are joined with "; ", so values a, b and c become "a; b;
				// c"; miModify_Action splits on "; ?" to turn edited text back into values.
				if (pd.isMultiple())
				{
					Value[] v = p.getValues();

					value = "";

					for (int j = 0; j < v.length; j++)
					{
						if (j > 0)
							value += "; ";
						value += v[j].getString();
					}
				}
				else
					value = p.getString();
				// Binary values are shown as their character count in brackets followed by at most
				// the first 60 characters, so 5000 characters of data show as "[5000] " plus 60
				// characters.
				if (p.getType() == PropertyType.BINARY)
				{
					long length = value.length();

					ht.put(p.getName(), "[" + length + "] "
							+ value.substring(0, (int) Math.min(60, length)));
				}
				else
					ht.put(p.getName(), value);
			}
			// Adds a pseudo-property with the internal node id when the node is a Jackrabbit core
			// NodeImpl, as with a locally registered repository.
			if (_node instanceof NodeImpl)
				ht.put("rep:node-id", ((NodeImpl) _node).getId().toString());
		}
		catch (RepositoryException e)
		{
			// On a repository error the trace is printed and the map keeps whatever properties
			// were read before the failure.
			e.printStackTrace();
		}

		return ht;
	}

	// for StringSelection class
	public void lostOwnership(Clipboard clipboard, Transferable contents)
	{
	}

	/*
	 * Invoked when the selection has been changed.
	 */
	public void valueChanged(TreeSelectionEvent e)
	{
		// The event argument is not used, so miRefresh2_Action can call this with null to
		// redisplay the last selected node.
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;
		// Properties are read once per node and cached in DAVprops; later selections reuse the
		// cache until a nodeChanged or modify reloads it.
		if (node.DAVprops == null)
			node.DAVprops = getProperties(node);
		setupVectors(node.DAVprops);
		((AbstractTableModel) tbModel).fireTableDataChanged();
		status.setText(">");
		try
		{
			ByteArrayOutputStream xml = new ByteArrayOutputStream();

			// skipBinary and noRecurse are both true, so the XML holds just this node with binary
			// values left out, which keeps large content and subtrees out of the text area.
			session.exportSystemView(node.fullName, xml, true, true);
			xmlText.setText(xml.toString("UTF-8"));
			xmlText.setCaretPosition(0);
		}
		catch (Exception ex)
		{
			// Any failure, including a null session before a repository is opened, shows the
			// exception message in the XML tab instead.
			xmlText.setText(ex.getMessage());
		}
	}

	private void setupVectors(TreeMap<String, String> DAVprops)
	{
		// TreeMap keySet and values iterate in the same ascending key order, so filling the two
		// vectors from separate iterators keeps each name beside its value; a null map leaves the
		// table empty.
		Iterator<String> keys = null;
		Iterator<String> values = null;

		resNameVector.clear();
		resValueVector.clear();
		if (DAVprops != null)
		{
			keys = DAVprops.keySet().iterator();
			values = DAVprops.values().iterator();
			while (keys.hasNext())
				resNameVector.add(keys.next());
			while (values.hasNext())
			{
				resValueVector.add(values.next());
			}
		}
	}

	// exit the application
	private static void exit()
	{
		// Ends the JVM with status 0; called from the window-closing listener after the history is
		// saved.
		System.exit(0);
	}

	public static void main(String[] args)
	{
		try
		{
			// don't want Swing metal L&F on Windows platform
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch (Exception e)
		{}
		// The optional first argument is passed as url, of which the constructor only tests the
		// length.
		if (args.length == 0)
			new JCRTree("");
		else
			new JCRTree(args[0]);
	}

	/**
	 * <p>This is a renderer that uses icons to highlight the type of node for the JCRTree.
	 * It also highlights collections based on whether they are locked.</p>
	 * <p>Resources are also further highlighted if they are locked or checked out.</p>
	 */
	protected class CustomBasicRenderer extends DefaultTreeCellRenderer
	{
		private static final long serialVersionUID = 1L;
		Font fontPlain = new Font("SanSerif", Font.PLAIN, 11);
		Font fontBold = new Font("SanSerif", Font.BOLD, 11);

		public CustomBasicRenderer()
		{}

		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
			boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			// The superclass sets the label text, default folder or leaf icon and selection colors
			// first; the code below then overrides colors, icon and font.
			Component c = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
					row, hasFocus);

			if (c instanceof JLabel)
			{
				JLabel l = (JLabel) c;

				// The label colors are forced to the tree colors on every call.
				l.setBackground(JCRTree.COLOR_TREE_BACKGROUND);
				l.setForeground(JCRTree.COLOR_TREE_FOREGROUND);
			}

			if (value instanceof JCRTreeNode)
			{
				boolean isLocked = ((JCRTreeNode) value).isLocked;

				// Collections keep the superclass's default folder icon unless locked, and are
				// drawn in bold.
				if (((JCRTreeNode) value).isCollection == true)
				{
					if (isLocked)
						setIcon(lockedColImage);
					this.setFont(fontBold);
				}
				else
				{
					// Resource icon choice: not checked out and not locked gives resImage, locked
					// gives lockedResImage, checked out gives checkedOutResImage, and both give
					// lockedCheckedOutResImage.
					boolean isCheckedOut = ((JCRTreeNode) value).isCheckedOut;

					setIcon(resImage);
					if (isCheckedOut)
					{
						if (isLocked)
							setIcon(lockedCheckedOutResImage);
						else
							setIcon(checkedOutResImage);
					}
					else
					{
						if (isLocked)
							setIcon(lockedResImage);
					}
					this.setFont(fontPlain);
				}
			}

			return c;
		}
	}

	/**
	 * Renderer for the property name column of the table.
	 */
	protected class CustomTableCellRenderer extends DefaultTableCellRenderer
	{
		private static final long serialVersionUID = 1L;

		public Component getTableCellRendererComponent(JTable table, Object value,
			boolean isSelected, boolean hasFocus, int row, int col)
		{
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus,
					row, col);
		}
	}

	public class HexDisplayDlg extends JDialog
	{
		private static final long serialVersionUID = 3616732694617536056L;
		private int DIALOG_WIDTH = 500;

		public HexDisplayDlg(Frame owner, String title, InputStream message)
		{
			// Modal dialog showing a stream's bytes as text produced by Utils.byteStreamToHex in a
			// monospaced font.
			super(owner, title, true);
			Font font = new Font("Monospaced", Font.PLAIN, 12);
			JTextArea txt;
			// A null stream shows a placeholder line instead of hex text.
			if (message != null)
				txt = new JTextArea(Utils.byteStreamToHex(message));
			else
				txt = new JTextArea("*** no content ***");
			txt.setFont(font);
			JScrollPane txtpane = new JScrollPane(txt);

			getContentPane().add(txtpane);
			this.setSize(DIALOG_WIDTH, 600);
			// Centres the 500-pixel-wide dialog horizontally on the screen and keeps its current
			// vertical position.
			setLocation((JCRTree.this.screenWidth - DIALOG_WIDTH) / 2, getLocation().y);
			txt.setCaretPosition(0);
			txt.setEditable(false);
		}
	}

	/** A single implementation for all our actions */
	private class ProcessActions implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
		{
			// Resets the status bar before any action so an old error message does not linger.
			status.setText(">");
			Object object = e.getSource();

			// Menu items are matched by identity against the frame's fields; a new item needs a
			// branch here as well as this listener.
			if (object == miOpen)
				miOpen_Action(e);
			else if (object == miExit)
				miExit_Action(e);
			else if (object == miDelete)
				miDelete_Action(e);
			else if (object == miAdd)
				miAdd_Action(e);
			else if (object == miModify)
				miModify_Action(e);
			else if (object == miClone)
				miClone_Action(e);
			else if (object == miSearch)
				miSearch_Action(e);
			else if (object == miRefresh1)
				miRefresh2_Action(e);
			else if (object == miRefresh2)
				miRefresh2_Action(e);
			else if (object == miContents)
				miContents_Action(e);
			else if (object == miCopyClipboard)
				miCopyClipboard_Action(e);
			else if (object == miCopyUUIDClipboard)
				miCopyUUIDClipboard_Action(e);
			else if (object == miDetails)
				miDetails_Action(e);
			else if (object == miExport)
				miExport_Action(e);
			else if (object == miVersion)
				miVersion_Action(e);
			else if (object == miCheckout)
				miCheckout_Action(e);
			else if (object == miCheckin)
				miCheckin_Action(e);
			else if (object == miVHReport)
				miVHReport_Action(e);
			else if (object == miLock)
				miLock_Action(e);
			else if (object == miUnlock)
				miUnlock_Action(e);
			else if (object == miAbout)
				miAbout_Action(e);
		}
	}

	/**
	 * <p>Show details of the contents of current resource if it has the binary (jcr:data)
	 * property</p>
	 * @param e
	 */
	public void miContents_Action(ActionEvent e)
	{
		// Reads jcr:data directly on the selected node; for an nt:file this property is on its
		// jcr:content child, so that child must be selected.
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		Node jcrNode;

		try
		{
			jcrNode = node.JCRNode;
			if (jcrNode.hasProperty("jcr:data"))
			{
				// The property's stream is handed to the dialog, which reads it to build the hex
				// text before it is shown.
				HexDisplayDlg hexdlg = new HexDisplayDlg(this, node.fullName,
						jcrNode.getProperty("jcr:data").getStream());

				hexdlg.setVisible(true);
			}
		}
		catch (ValueFormatException ex)
		{
			ex.printStackTrace();
		}
		catch (PathNotFoundException ex)
		{
			ex.printStackTrace();
		}
		catch (RepositoryException ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * <p>VHDlg</p>
	 * <p>Display version information</p>
	 * @param e ActionEvent
	 */
	public void miVHReport_Action(ActionEvent e)
	{
		// getVersionHistory fails with a RepositoryException for a node that is not versionable,
		// and the message then appears in the status bar.
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		try
		{
			Node jcrNode = node.JCRNode;
			VersionHistory vh = jcrNode.getVersionHistory();
			// Every version in the history is collected into a list that VHDlg draws as a tree
			// starting from the first entry.
			VersionIterator viter = vh.getAllVersions();

			List<Version> resultList = new ArrayList<Version>();

			while (viter.hasNext())
			{
				Version v = viter.nextVersion();

				resultList.add(v);
			}

			VHDlg vhdlg = new VHDlg(this, resultList, true);

			vhdlg.setVisible(true);
		}
		catch (RepositoryException ex)
		{
			status.setText(ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{}
	}

	/**
	 * <p>AboutDlg</p>
	 * <p>About dialog with repository information</p>
	 * @param e ActionEvent
	 */
	public void miAbout_Action(ActionEvent e)
	{
		AboutDlg aboutdlg;

		// The dialog reads repository descriptors from r, so a repository must already be open.
		aboutdlg = new AboutDlg(this, true);
		aboutdlg.setVisible(true);
	}

	/**
	 * <p>Refresh the display of the selected node</p>
	 * @param e ActionEvent
	 */
	public void miVersion_Action(ActionEvent e)
	{
		// nodeChanged makes the model listener re-read the node's properties from the repository
		// and refill the table.
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		((DefaultTreeModel) jTree.getModel()).nodeChanged(node);
	}

	public void miCheckout_Action(ActionEvent e)
	{
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		try
		{
			Node jcrNode = node.JCRNode;

			// Checking out makes a checked-in versionable node writable again; nodeChanged then
			// reloads the shown properties. Errors go to the status bar.
			jcrNode.checkout();
			((DefaultTreeModel) jTree.getModel()).nodeChanged(node);
		}
		catch (RepositoryException re)
		{
			status.setText(re.getMessage());
			re.printStackTrace();
		}
		finally
		{}
	}

	public void miCheckin_Action(ActionEvent e)
	{
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		try
		{
			Node jcrNode = node.JCRNode;

			// Checking in creates a new version and makes the node read-only until the next
			// checkout; the table is then reloaded through nodeChanged.
			jcrNode.checkin();
			((DefaultTreeModel) jTree.getModel()).nodeChanged(node);
		}
		catch (RepositoryException re)
		{
			status.setText(re.getMessage());
			re.printStackTrace();
		}
		finally
		{}
	}

	/**
	 * <p>miCopyClipboard_Action
	 * <p>Copy the URI of the selected row to the clipboard
	 * @param e ActionEvent
	 */
	public void miCopyClipboard_Action(ActionEvent e)
	{
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();
		// Copies the node's repository path; this frame is passed as clipboard owner, and its
		// lostOwnership does nothing.
		String url = node.fullName;
		StringSelection stringSelection = new StringSelection(url);
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

		clipboard.setContents(stringSelection, this);
	}

	/**
	 * <p>miCopyUUIDClipboard_Action
	 * <p>Copy the UUID of the selected row to the clipboard
	 * @param e ActionEvent
	 */
	public void miCopyUUIDClipboard_Action(ActionEvent e)
	{
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		try
		{
			Node jcrNode = node.JCRNode;
			// getUUID succeeds only for referenceable nodes; otherwise the RepositoryException
			// branch copies a placeholder string instead.
			String uuid = jcrNode.getUUID();
			StringSelection stringSelection = new StringSelection(uuid);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

			clipboard.setContents(stringSelection, this);
		}
		catch (RepositoryException ex)
		{
			final String uuid = "?????";
			StringSelection stringSelection = new StringSelection(uuid);
			Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();

			clipboard.setContents(stringSelection, this);
		}
		finally
		{}
	}

	/**
	 * <p>Toggle whether all properties are shown</p>
	 * @param e ActionEvent
	 */
	public void miDetails_Action(ActionEvent e)
	{
		JCheckBoxMenuItem item = (JCheckBoxMenuItem) e.getSource();

		// Stores the check box state in allProp.
		allProp = item.isSelected();
	}

	/**
	 * <p>Log out and close the application window</p>
	 * @param e ActionEvent
	 */
	public void miExit_Action(ActionEvent e)
	{
		// Logs out and clears the session before closing, so the closing path below does not reuse
		// it.
		if (this.session != null)
		{
			this.session.logout();
			this.session = null;
		}
		// Posting WINDOW_CLOSING runs the constructor's window listener, which saves the history
		// and exits.
		Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(
				new WindowEvent(JCRTree.this, WindowEvent.WINDOW_CLOSING));
	}

	/** Display open session dialog
	 * @param e ActionEvent
	 */
	public void miOpen_Action(ActionEvent e)
	{
		OpenDlg opendlg;

		// The modal OpenDlg leaves the chosen paths in configFile and reposHome.
		opendlg = new OpenDlg(this, RB.getString("JCRTree.openhdr.txt"), RB
				.getString("JCRTree.opendesc.txt"));
		opendlg.setVisible(true);
		// Clearing the credentials first lets the check below tell a cancelled CredentialsDlg,
		// which leaves them null, from a confirmed one.
		userid = null;
		password = null;
		status.setText(" ");

		CredentialsDlg dlg = new CredentialsDlg(this, true);

		dlg.pack();
		dlg.setVisible(true);

		// Cancelling or closing the credentials dialog ends the program with exit status 4.
		if (userid == null || password == null)
			System.exit(4);

		// get the root node for the repository
		try
		{
			// A configuration value starting with "http" is treated as the URL of a remote
			// repository; anything else as a local repository.xml path.
			if (this.configFile.startsWith("http"))
			{
				try
				{
					r = new URLRemoteRepository(this.configFile);
				}
				catch (MalformedURLException e1)
				{
					e1.printStackTrace();
				}
			}
			else
			{
				// Local repository: it is registered under the JNDI name "repo" using Jackrabbit's
				// in-memory JNDI provider, configured by the environment below, and then looked
				// up.
				SASRegistryHelper.registerJNDIDataSources();
				// setup InitialContextFactory & URLFactory
				Hashtable<String, String> env = new Hashtable<String, String>();
				// URL_PKG_PREFIXES, INITIAL_CONTEXT_FACTORY and PROVIDER_URL select Jackrabbit's
				// dummy JNDI provider, so no external naming server is involved.
				env
						.put(
								Context.URL_PKG_PREFIXES,
								"org.apache.jackrabbit.core.jndi.provider:javax.naming.spi");
				env.put(Context.INITIAL_CONTEXT_FACTORY,
						"org.apache.jackrabbit.core.jndi.provider.DummyInitialContextFactory");
				env.put(Context.PROVIDER_URL, "localhost");

				InitialContext ctx = null;

				try
				{
					ctx = new InitialContext(env);
					SASRegistryHelper.registerRepository(ctx, "repo", this.configFile, this.reposHome, true);
					r = (Repository) ctx.lookup("repo");
					try
					{
						session = r.login(new SimpleCredentials(userid, password.toCharArray()),
								null);
					}
					catch (ClassCastException e2) // fall back to the Jackrabbit RegistryHelper
					{
						// If logging in to the repository bound by SASRegistryHelper throws
						// ClassCastException, that binding is removed and the repository is
						// registered again with Jackrabbit's own RegistryHelper under the same
						// name.
						System.out
								.println("Exception using SASRegistryHelper. Trying RegistryHelper");
						SASRegistryHelper.unregisterRepository(ctx, "repo");
						RegistryHelper.registerRepository(ctx, "repo", this.configFile, this.reposHome, true);
						r = (Repository) ctx.lookup("repo");
						session = r.login(new SimpleCredentials(userid, password.toCharArray()),
								null);
					}
				}
				catch (NamingException e1)
				{
					e1.printStackTrace();
				}
				catch (RepositoryException e1)
				{
					e1.printStackTrace();
				}
				// A failed JNDI registration or lookup leaves r null; throwing here sends the
				// message to the status bar through the outer catch.
				if (r == null)
					throw new RepositoryException("Valid repository not found");
			}

			// do the login stuff
			session = r.login(new SimpleCredentials(userid, password.toCharArray()), null);

			// The login just above passes a null workspace name, which opens the repository's
			// default workspace.
			workspace = session.getWorkspace();
			workspaces = workspace.getAccessibleWorkspaceNames();
			// The combo is emptied first so reopening a repository does not duplicate workspace
			// names.
			workspacesList.removeAllItems();
			for (int i = 0; i < workspaces.length; i++)
			{
				this.workspacesList.addItem(workspaces[i]);
			}

			// nsr is the namespace registry used by getPrefix when property names are written.
			nsr = workspace.getNamespaceRegistry();

			// now for the descriptor info
			System.out.println("Repository Descriptors");
			String[] dKeys = r.getDescriptorKeys();

			for (int i = 0; i < dKeys.length; i++)
			{
				// Every repository descriptor is printed to standard output as "key = value".
				System.out.println(dKeys[i] + " = " + r.getDescriptor(dKeys[i]));
			}
			System.out.println();

			Node rn = session.getRootNode();

			top = new JCRTreeNode(rn);
			// populateCollections loads the root's children; the root is only installed in the
			// model when it reports that nodes were added.
			boolean addedNodes = top.populateCollections(this, true);

			if (addedNodes)
			{
				top.resName = top.fullName;
				dtModel.setRoot(top);
			}
			// The selection is set before the listener is added, so selecting "default" here does
			// not trigger a second login.
			workspacesList.setSelectedItem("default");
			workspacesList.addItemListener(new ItemListener()
			{
				public void itemStateChanged(ItemEvent e)
				{
					// A JComboBox fires DESELECTED for the old item and SELECTED for the new one,
					// so only the SELECTED event is handled.
					if (e.getStateChange() == ItemEvent.SELECTED)
					{
						String wkspc = (String) ((JComboBox) e.getSource()).getSelectedItem();

						try
						{

							// Logs in to the chosen workspace with the stored credentials and
							// rebuilds the tree from that workspace's root node.
							session = r.login(new SimpleCredentials(userid, password.toCharArray()),
									wkspc);

							Node rn = session.getRootNode();

							top = new JCRTreeNode(rn);
							boolean addedNodes = top.populateCollections(JCRTree.this, true);

							if (addedNodes)
							{
								top.resName = top.fullName;
								dtModel.setRoot(top);
							}
						}
						catch (Exception ex)
						{
							ex.printStackTrace();
						}
					}
				}
			});
		}
		catch (Exception ex)
		{
			status.setText(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * <p>Force a refresh of the subtree of the selected root node</p>
	 * <p>Reload the JCR Tree from the selected node</p>
	 * @param e ActionEvent
	 */
	public void miRefresh2_Action(ActionEvent e)
	{
		// With nothing selected, the whole tree is rebuilt from the session root; otherwise only
		// the selected node's children are reloaded.
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();
		TreePath selPath = jTree.getLeadSelectionPath();

		if (node == null)
		{
			try
			{
				// Wraps a fresh root node and installs it only if populateCollections reports that
				// it added children.
				node = new JCRTreeNode(session.getRootNode());
				boolean addedNodes = node.populateCollections(this, true);

				if (addedNodes)
				{
					node.resName = node.fullName;
					dtModel.setRoot(node);
				}
			}
			catch (RepositoryException e1)
			{
				e1.printStackTrace();
			}
		}
		else
		{
			// Clearing populated and interim and dropping the children forces populateCollections
			// to read the children again from the repository.
			node.populated = false;
			node.interim = false;
			node.removeAllChildren();
			((DefaultTreeModel) jTree.getModel()).nodeChanged(node);
			// Redisplays the selected node's properties from its cached DAVprops and refreshes the
			// XML tab.
			valueChanged(null);
			try
			{
				node.populateCollections(this, false);
			}
			catch (RepositoryException e1)
			{
				e1.printStackTrace();
			}
			((DefaultTreeModel) jTree.getModel()).nodeStructureChanged(node);
			((DefaultTreeModel) jTree.getModel()).nodeChanged(node);
			// After nodeStructureChanged the node is collapsed, so the user re-expands it to see
			// the reloaded children.
			jTree.collapsePath(selPath);
		}
	}

	/**
	 * <p>delete the selected resource in JCR repository
	 * @param e ActionEvent
	 */
	public void miDelete_Action(ActionEvent e)
	{
		// doAll turns on after "yes to all" and skips the prompt for the remaining nodes; jumpOut
		// ends the loop after "cancel".
		boolean doAll = false;
		boolean jumpOut = false;
		Object[] options =
			{ RB.getString("JCRTree.yes.txt"), RB.getString("JCRTree.yesall.txt"),
				RB.getString("JCRTree.no.txt"), RB.getString("JCRTree.cancel.txt") };
		int selval;
		Node jcrNode = null;
		TreePath[] selpaths = jTree.getSelectionPaths();

		try
		{
			for (int i = 0; i < selpaths.length && !jumpOut; i++)
			{
				JCRTreeNode node = (JCRTreeNode) selpaths[i].getLastPathComponent();
				jcrNode = node.JCRNode;

				String path = jcrNode.getPath();

				// options holds yes, yes to all, no and cancel, so the dialog returns index 0 to
				// 3, or -1 when closed.
				if (!doAll)
				{
					selval = JOptionPane.showOptionDialog(this, MessageFormat.format(
							RB.getString("JCRTree.delcheck.fmt.txt"), path), RB
							.getString("JCRTree.confirmation.txt"), JOptionPane.DEFAULT_OPTION,
							JOptionPane.INFORMATION_MESSAGE, null, options, options[0]);
				}
				else
					selval = 1;
				// selval is the index in options: yes, yes to all, no, cancel
				switch (selval)
				{
					// Case 1 falls through to case 0 on purpose, so "yes to all" also removes the
					// current node.
					case 1:
						doAll = true;
					case 0:
						jcrNode.remove();
						dtModel.removeNodeFromParent(node);

						break;

					// continue skips the session.save below for a skipped node.
					case 2:
						continue;

					// Cancel stops the loop once this iteration's save has run.
					case 3:
						jumpOut = true;
						break;

					// A closed dialog returns -1 and lands here, which neither removes the node
					// nor stops the loop.
					default:
						break;
				}
				// Saves after each node, so nodes removed before a later failure stay removed.
				session.save();
			}
		}
		catch (RepositoryException ex)
		{
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{}
	}

	/**
	 * <p>lock the selected resources in JCR repository
	 * @param e ActionEvent
	 */
	public void miLock_Action(ActionEvent e)
	{
		// Each selected node gets a deep, session-scoped lock, which covers its subtree and ends
		// when the session logs out. A failure is printed and the loop moves on to the next node.
		TreePath[] selpaths = jTree.getSelectionPaths();

		for (int i = 0; i < selpaths.length; i++)
		{
			JCRTreeNode node = (JCRTreeNode) selpaths[i].getLastPathComponent();
			try
			{
				Node jcrNode = node.JCRNode;
				boolean isDeep = true;
				boolean isSessionScoped = true;

				jcrNode.lock(isDeep, isSessionScoped);
			}
			catch (RepositoryException ex)
			{
				System.out.println(ex.getMessage());
				ex.printStackTrace();
			}
			finally
			{}
		}
	}

	/**
	 * <p>unlock the selected resources in JCR repository
	 * @param e ActionEvent
	 */
	public void miUnlock_Action(ActionEvent e)
	{
		TreePath[] selpaths = jTree.getSelectionPaths();

		for (int i = 0; i < selpaths.length; i++)
		{
			JCRTreeNode node = (JCRTreeNode) selpaths[i].getLastPathComponent();
			try
			{
				Node jcrNode = node.JCRNode;

				// A failure on one node is printed and the loop moves on to the next selected
				// node.
				jcrNode.unlock();
			}
			catch (RepositoryException ex)
			{
				System.out.println(ex.getMessage());
				ex.printStackTrace();
			}
			finally
			{}
		}
	}

	/**
	 * <p>add a new child to the selected node
	 * <p>Dialog needs to call to request name and type for child. Default type is nt:unstructured.</p>
	 * @param e ActionEvent
	 */
	public void miAdd_Action(ActionEvent e)
	{
		int selval;
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		try
		{
			Node jcrNode = node.JCRNode;

			// The user first confirms adding a child under the node's path; any other answer does
			// nothing.
			selval = JOptionPane.showConfirmDialog(this, MessageFormat.format(RB
					.getString("JCRTree.addcheck.fmt.txt"), jcrNode.getPath()), RB
					.getString("JCRTree.confirmation.txt"), JOptionPane.YES_NO_OPTION,
					JOptionPane.INFORMATION_MESSAGE);
			if (selval == JOptionPane.YES_OPTION)
			{
				AddDlg add_dlg = new AddDlg(this, true);
				String nodeType, newName;

				add_dlg.setVisible(true);
				// Cancelling AddDlg leaves confirmed false and adds nothing.
				if (!add_dlg.confirmed)
					return;
				nodeType = add_dlg.nodeType;
				newName = add_dlg.name.getText();
				// The name is relative to the selected node, and the type defaults to
				// nt:unstructured unless it is edited in the dialog.
				Node newNode = jcrNode.addNode(newName, nodeType);
				Map<String, String> setUpdates = add_dlg.getSetUpdates();

				if (!setUpdates.isEmpty())
				{
					try
					{
						for (String key : setUpdates.keySet())
						{
							// PropName splits a typed name such as "jcr:title" into prefix "jcr"
							// and local name "title"; getPrefix checks the prefix against the
							// registry, and the value is written as a single string.
							PropName pn = new PropName(key);
							String prefix = getPrefix(pn);
							String propVal = setUpdates.get(key);

							newNode.setProperty((prefix == null ? "" : prefix + ':') + pn.getName(), propVal);

						}
					}
					catch (Exception ex)
					{
						ex.printStackTrace();
					}
				}
				// The session is saved before the parent's children are reloaded, so the new child
				// shows up in the tree.
				session.save();
				node.populated = false;
				node.removeAllChildren();
				if (node.populateCollections(this, true))
					((DefaultTreeModel) jTree.getModel()).nodeStructureChanged(node);
			}
		}
		catch (RepositoryException ex)
		{
			System.out.println(ex.getMessage());
			ex.printStackTrace();
		}
		finally
		{}
	}

	/**
	 * <p>export the selected resource as System View xml</p>
	 * <p>The resource is saved to the default directory for temp files.</p>
	 * @param e
	 */
	public void miExport_Action(ActionEvent e)
	{
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		try
		{
			// Writes a system-view XML file named after the node into java.io.tmpdir, so a later
			// export of a node with the same name overwrites it.
			Node jcrNode = node.JCRNode;
			String name = jcrNode.getName();
			String tempDir = System.getProperty("java.io.tmpdir");

			try
			{
				// skipBinary and noRecurse are both false, so the file holds the whole subtree
				// with binary values included.
				session
						.exportSystemView(jcrNode.getPath(),
								new FileOutputStream(new File(tempDir, name)), false, false);
			}
			catch (FileNotFoundException e1)
			{
				e1.printStackTrace();
			}
			catch (IOException e1)
			{
				e1.printStackTrace();
			}
		}
		catch (RepositoryException ex)
		{
			ex.printStackTrace();
		}
		finally
		{}
	}

	/**
	 * <p>modify the properties of the selected resource</p>
	 * @param e ActionEvent
	 */
	public void miModify_Action(ActionEvent e)
	{
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		if (node == null)
			return;

		int selval = JOptionPane.showConfirmDialog(this, MessageFormat.format(RB
				.getString("JCRTree.modcheck.fmt.txt"), node.fullName), RB
				.getString("JCRTree.confirmation.txt"), JOptionPane.YES_NO_OPTION,
				JOptionPane.INFORMATION_MESSAGE);

		if (selval == JOptionPane.YES_OPTION)
		{
			// The dialog is built from the cached DAVprops, so binary values appear in their
			// shortened "[length] ..." form.
			ModDlg moddlg = new ModDlg(this, node.DAVprops, true);

			moddlg.setVisible(true);
			if (!moddlg.confirmed)
				return;

			// Rows with a new name or an edited non-empty value become sets; rows whose value was
			// cleared become deletions.
			Map<String, String> setUpdates = moddlg.getSetUpdates();
			Vector<String> delUpdates = moddlg.getDelUpdates();

			if (!setUpdates.isEmpty() || !delUpdates.isEmpty())
			{
				try
				{
					Node jcrNode = node.JCRNode;

					// first we add all the new stuff
					for (String key : setUpdates.keySet())
					{
						// getPrefix resolves the typed name into prefix:local form before the
						// property is written.
						PropName pn = new PropName(key);
						String prefix = getPrefix(pn);

						String propVal = setUpdates.get(key);
						String fullName = (prefix == null ? "" : prefix + ':') + pn.getName();
						// "; ?" splits on a semicolon with an optional following space, so "a;
						// b;c" gives three values a, b and c and is written as a multi-valued
						// property, while text with no semicolon gives one value.
						String[] stringVals = propVal.split("; ?");
						ValueFactory vf = jcrNode.getSession().getValueFactory();

						// Each mixin name listed in jcr:mixinTypes is added to the node instead of
						// the property being set.
						if (fullName.equals("jcr:mixinTypes"))
						{
							for (String mixin : stringVals)
								jcrNode.addMixin(mixin);
						}
						else
						{
							if (stringVals.length == 1)
							{
								Value val = vf.createValue(stringVals[0]);

								jcrNode.setProperty(fullName, val);
							}
							else
							{
								Value[] vals = new Value[stringVals.length];

								for (int i = 0; i < stringVals.length; i++)
								{
									vals[i] = vf.createValue(stringVals[i]);
								}
								jcrNode.setProperty(fullName, vals);
							}
						}
					}

					// now we remove stuff that no longer exists
					for (int i = 0; i < delUpdates.size(); i++)
					{
						// Deleted rows are looked up by their resolved name and removed before the
						// single save below.
						PropName pn = new PropName(delUpdates.get(i));
						String prefix = getPrefix(pn);
						Property p = jcrNode.getProperty((prefix == null ? "" : prefix + ':') + pn.getName());

						p.remove();
					}
					session.save();
				}
				catch (RepositoryException ex)
				{
					ex.printStackTrace();
				}
				finally
				{}
				// The properties are reloaded even after a failure, so the table shows what the
				// repository now holds.
				node.DAVprops = getProperties(node);
				setupVectors(node.DAVprops);
				((AbstractTableModel) tbModel).fireTableDataChanged();
			}
		}
	}

	/**
	 * <p>copy the selected node, with its subtree, to the path given in the dialog</p>
	 * @param e ActionEvent
	 */
	public void miClone_Action(ActionEvent e)
	{
		JCRTreeNode node = (JCRTreeNode) jTree.getLastSelectedPathComponent();

		// The root is excluded because its parent is the one refreshed after the copy.
		if (node == null || node.getParent() == null)
			return;

		// The input is prefilled with the source path; the destination is an absolute path.
		String dest = JOptionPane.showInputDialog(this, RB.getString("JCRTree.menu.edit.clone.txt"),
				node.fullName);

		if (dest == null)
			return;
		try
		{
			// Workspace.copy writes straight to the workspace without a session.save; the parent's
			// children are then reloaded, which shows the copy if it was placed beside the source.
			session.getWorkspace().copy(node.fullName, dest);
			JCRTreeNode parent = (JCRTreeNode) node.getParent();

			parent.populated = false;
			parent.removeAllChildren();
			if (parent.populateCollections(this, true))
				((DefaultTreeModel) jTree.getModel()).nodeStructureChanged(parent);
		}
		catch (RepositoryException ex)
		{
			status.setText(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/**
	 * <p>run a JCR-SQL2 query and list the paths of the nodes found</p>
	 * @param e ActionEvent
	 */
	public void miSearch_Action(ActionEvent e)
	{
		// The statement is run as JCR-SQL2; the prefilled text is an example full-text query.
		String statement = JOptionPane.showInputDialog(this, RB.getString("JCRTree.menu.view.search.txt"),
				"SELECT * FROM [nt:base] WHERE CONTAINS(*, 'text')");

		if (statement == null)
			return;
		try
		{
			// The matching node paths are listed one per line in a scrollable read-only dialog.
			NodeIterator nodes = session.getWorkspace().getQueryManager().createQuery(statement,
					Query.JCR_SQL2).execute().getNodes();
			StringBuffer sb = new StringBuffer();

			while (nodes.hasNext())
				sb.append(nodes.nextNode().getPath()).append('\n');
			JTextArea txt = new JTextArea(sb.toString(), 20, 50);

			txt.setEditable(false);
			JOptionPane.showMessageDialog(this, new JScrollPane(txt), statement,
					JOptionPane.INFORMATION_MESSAGE);
		}
		catch (RepositoryException ex)
		{
			status.setText(ex.getMessage());
			ex.printStackTrace();
		}
	}

	/*
	 * This class handles the UI management of the tree but the real work
	 * is held in the populateCollections method in the JCRTreeNode class.
	 */
	protected class TreeExpansionHandler implements TreeExpansionListener
	{
		public void treeExpanded(TreeExpansionEvent evt)
		{
			TreePath path = evt.getPath();
			JTree tree = (JTree) evt.getSource();
			JCRTreeNode node = (JCRTreeNode) path.getLastPathComponent();

			try
			{
				// populateCollections reports whether it added children, and nodeStructureChanged
				// is fired only then so the tree redraws the new rows.
				if (node.populateCollections(JCRTree.this, true))
					((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
			}
			catch (RepositoryException e)
			{
				e.printStackTrace();
			}
		}

		public void treeCollapsed(TreeExpansionEvent evt)
		{}
	}

	public class OpenDlg extends JDialog
	{
		/**
		*  persistence UID.
		*/
		private static final long serialVersionUID = 1L;

		/** initial value */
		private String INITIAL_VALUE = "c:\\temp\\jr-1.5\\repository\\repository.xml"; //$NON-NLS-1$

		/**
		 * OpenDlg writes the chosen paths straight into the frame's configFile and reposHome
		 * fields.
		 */
		private JButton okbutton;
		/**
		 * The labels are buttons: clicking one opens a file or directory chooser for that field.
		 */
		private JButton cfLabel = new JButton("Configuration  file:"); //$NON-NLS-1$
		private JButton rhLabel = new JButton("Repository Home Directory:"); //$NON-NLS-1$
		private JTextField cfField = new JTextField("");
		private JTextField rhField = new JTextField("");
		/**
		 * Owner frame, kept so the choosers can be parented to it.
		 */
		private final Frame _owner;

		public OpenDlg(Frame owner, String title, String message)
		{
			super(owner, title, true);
			_owner = owner;

			// place window immediately below the opener window
			Point topLeft = owner.getLocation();

			// Opens offset 20 pixels right and 50 pixels down from the main frame's corner.
			this.setLocation(topLeft.x + 20, topLeft.y + 50);
			okbutton = new JButton(RB.getString("JCRTree.ok.txt"));

			/*
			 * OpenDlg contains a fields panel and an OK button.
			 */
			this.getContentPane().setLayout(new BorderLayout());

			// build the fields panel
			JPanel fieldsPanel = new JPanel();
			GridBagLayout gbl = new GridBagLayout();

			fieldsPanel.setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.insets = new Insets(3, 3, 3, 3);
			gbc.fill = GridBagConstraints.HORIZONTAL;

			//  configuration file
			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.WEST; // west align
			// RELATIVE then REMAINDER puts a label and its field on one row, so the panel forms
			// two rows of two columns.
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.weightx = 0;
			gbl.setConstraints(cfLabel, gbc);
			fieldsPanel.add(cfLabel);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbl.setConstraints(hCombo, gbc);
			fieldsPanel.add(hCombo);

			// Repository home directory
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.weightx = 0;
			gbl.setConstraints(rhLabel, gbc);
			fieldsPanel.add(rhLabel);

			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbl.setConstraints(rhField, gbc);
			fieldsPanel.add(rhField);

			this.getContentPane().add(fieldsPanel, BorderLayout.CENTER);
			this.getContentPane().add(okbutton, BorderLayout.SOUTH);
			this.getRootPane().setDefaultButton(okbutton);

			okbutton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Takes the path from the history combo, moves it to the top of the history
					// and makes it the configuration file.
					String cf = (String) hCombo.getSelectedItem();

					hCombo.add(cf);
					cfField.setText(cf);
					JCRTree.this.configFile = cfField.getText();

					// sort out repository Home directory
					File cfFile = new File(cf);

					// For an existing local file, the repository home becomes the file's
					// directory; a URL or a missing path leaves reposHome as it was.
					if (cfFile.exists())
					{
						rhField.setText(cfFile.getParentFile().getAbsolutePath());
						JCRTree.this.reposHome = rhField.getText();
					}
					dispose();
				}
			});
			cfLabel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The chooser starts from the current configuration path text.
					JFileChooser chooser = new JFileChooser(cfField.getText());
					int returnVal = chooser.showOpenDialog(_owner);

					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						cfField.setText(chooser.getSelectedFile().getAbsolutePath());
						// Also selects the chosen file in the history combo, which the OK button
						// reads.
						hCombo.setSelectedItem(chooser.getSelectedFile().getAbsolutePath());
						JCRTree.this.configFile = cfField.getText();
					}
				}
			});
			rhLabel.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					JFileChooser chooser = new JFileChooser(rhField.getText());

					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
					int returnVal = chooser.showOpenDialog(_owner);

					if (returnVal == JFileChooser.APPROVE_OPTION)
					{
						// Directory chooser for the repository home; a choice sets reposHome at
						// once.
						rhField.setText(chooser.getSelectedFile().getAbsolutePath());
						JCRTree.this.reposHome = rhField.getText();
						// if nothing has changed, guess repository.xml.
						if (INITIAL_VALUE.equals(cfField.getText()))
						{
							// When the configuration field still holds INITIAL_VALUE, it is set to
							// repository.xml inside the chosen home.
							cfField.setText(rhField.getText() + File.separator + "repository.xml");
							JCRTree.this.configFile = cfField.getText();
						}
					}
				}
			});
			pack();
		}
	}

	/**
	 * HistoryComboBox
	 * Keeps the list of previously opened configuration files and stores
	 * it in a history file.
	 */
	public class HistoryComboBox extends JComboBox
	{
		/**
		*  persistence UID.
		*/
		private static final long serialVersionUID = 1L;

		/** Maximum in-memory list length */
		public static final int MAX_MEM_LEN = 10;

		/**
		* Construct the combo box
		*/
		public HistoryComboBox()
		{
			// Editable so a new configuration path or URL can be typed.
			setEditable(true);
			setFont(DIALOG_FONT);
			setMinimumSize(new Dimension(500, 10));
		}

		/**
		* Add entry to top of history list
		* @param item entry to add to list
		*/
		public void add(String item)
		{
			// Removing the item first keeps the list free of duplicates and moves an existing
			// entry to the top. When an eleventh distinct entry arrives, the last one is dropped,
			// keeping at most MAX_MEM_LEN entries.
			removeItem(item);
			insertItemAt(item, 0);
			setSelectedItem(item);
			// remove the xtra bottom item
			if (getItemCount() > MAX_MEM_LEN)
			{
				removeItemAt(getItemCount() - 1);
			}
		}

		/**
		* Load history from file system
		* @param fName Load history from file system
		*/
		public void load(String fName)
		{
			BufferedReader fRdr = null;
			String urlEntry;

			try
			{
				// The list is cleared before loading, and a missing file leaves it empty without
				// an error.
				if (getItemCount() > 0)
				{
					removeAllItems();
				}
				// check if file exists, if not return without
				// causing any errors
				//
				File f = new File(fName);

				if (!f.exists())
				{
					return;
				}

				// one entry per line
				fRdr = new BufferedReader(new FileReader(fName));
				// Each line of the file becomes one entry, in file order.
				while ((urlEntry = fRdr.readLine()) != null)
				{
					addItem(urlEntry);
				}
			}
			catch (IOException e)
			{
				// fall though
			}
			finally
			{
				if (fRdr != null)
				{
					try
					{
						fRdr.close();
					}
					catch (IOException e)
					{
						// just being cautious
					}
				}
			}

		}

		/**
		* Persistent storage for history list will be saved to file system
		* as delimited text file. With each item followed by newline
		* @param fName file to be saved
		*/
		public void save(String fName)
		{
			BufferedWriter fWtr = null;

			try
			{
				// Rewrites the whole file with one entry per line, in list order.
				fWtr = new BufferedWriter(new FileWriter(fName));
				for (int i = 0; i < getItemCount(); i++)
				{
					fWtr.write((String) getItemAt(i));
					fWtr.newLine();
				}
			}
			catch (Exception e)
			{
				// print error to sysout console
				e.printStackTrace();
				System.err.println(MessageFormat.format(RB
						.getString("JCRTree.serialerr.fmt.txt"), e.toString()));
			}
			finally
			{
				if (fWtr != null)
				{
					try
					{
						fWtr.close();
					}
					catch (IOException e)
					{
						// trying to be good; no further
						// action can be taken.
					}
				}
			}
		}
	}

	/**
	 * Dialog for getting userid and password for the repository connection.
	 */
	public class CredentialsDlg extends JDialog
	{
		private static final long serialVersionUID = 1L;

		private JTextField useridField = new JTextField(20);
		private JPasswordField passwordField = new JPasswordField(20);

		private JLabel usrLabel = new JLabel(RB.getString("JCRTree.user.txt"));
		private JLabel pwdLabel = new JLabel(RB.getString("JCRTree.pw.txt"));
		private JButton okButton = new JButton(RB.getString("JCRTree.ok.txt"));
		private JButton cancelButton = new JButton(RB.getString("JCRTree.cancel.txt"));

		public CredentialsDlg(Frame owner, boolean modal)
		{
			// Modal dialog that writes the typed userid and password into the frame's fields on
			// OK.
			super(owner, modal);

			this.setTitle(RB.getString("JCRTree.crendentials.title.txt"));

			// place window immediately below the opener window
			Point topLeft = owner.getLocation();

			this.setLocation(topLeft.x + 20, topLeft.y + 50);

			/*
			 * CredentialsDlg contains two panels: a fields panel and a button panel.
			 */
			this.getContentPane().setLayout(new BorderLayout());

			// build the fields panel
			JPanel fieldsPanel = new JPanel();

			// The password field uses the userid field's font so both look alike.
			passwordField.setFont(useridField.getFont());

			GridBagLayout gbl = new GridBagLayout();

			fieldsPanel.setLayout(gbl);
			GridBagConstraints gbc = new GridBagConstraints();

			gbc.insets = new Insets(3, 3, 3, 3);
			gbc.fill = GridBagConstraints.HORIZONTAL;

			gbc.weightx = 0;
			gbc.anchor = GridBagConstraints.WEST; // west align
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbl.setConstraints(usrLabel, gbc);
			fieldsPanel.add(usrLabel);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbc.weighty = 1.0;
			gbl.setConstraints(useridField, gbc);
			fieldsPanel.add(useridField);
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			gbc.weightx = 0;
			gbl.setConstraints(pwdLabel, gbc);
			fieldsPanel.add(pwdLabel);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			gbl.setConstraints(passwordField, gbc);
			fieldsPanel.add(passwordField);
			gbc.weighty = 1.0;
			JLabel filler = new JLabel(""); //$NON-NLS-1$

			gbl.setConstraints(filler, gbc);
			fieldsPanel.add(filler);
			this.getContentPane().add(fieldsPanel, BorderLayout.CENTER);

			// build the button panel
			JPanel buttonsPanel = new JPanel();

			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);

			this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			this.getRootPane().setDefaultButton(okButton);

			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The password characters are turned into a String stored on the frame, which
					// miOpen_Action passes to SimpleCredentials.
					JCRTree.this.userid = useridField.getText();
					JCRTree.this.password = new String(passwordField.getPassword());
					dispose();
				}
			});
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Cancel leaves userid and password null, which makes miOpen_Action exit.
					dispose();
				}
			});
			this.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent evt)
				{
					okButton.requestFocus();
				}
			});
		}
	}

	public class ModDlg extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private JButton okButton = new JButton(RB.getString("JCRTree.ok.txt"));
		private JButton cancelButton = new JButton(RB.getString("JCRTree.cancel.txt"));

		/** The property panel */
		PropertyPanel pPanel;
		/** Stores the current properties */
		Map<String, String> origNV = new HashMap<String, String>();

		boolean confirmed = false;

		/** Constructor. Builds the GUI. */
		public ModDlg(Frame owner, TreeMap<String, String> propsMap, boolean modal)
		{
			// Builds a property editor for the node's current values; the caller reads confirmed
			// and the update lists after the modal dialog closes.
			super(owner, modal);

			// The properties are copied into origNV, and PropertyPanel compares edits against that
			// copy to find changes.
			for (Map.Entry<String, String> me : propsMap.entrySet())
			{
				origNV.put(me.getKey(), me.getValue());
			}

			// Create the button panel.
			JPanel buttonsPanel = new JPanel();

			pPanel = new PropertyPanel(origNV);
			buttonsPanel.setLayout(new FlowLayout());
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(pPanel, BorderLayout.CENTER);
			this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// confirmed is set only by OK; Cancel or closing the window leaves it false.
					confirmed = true;
					dispose();
				}
			});
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			this.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent evt)
				{
					okButton.requestFocus();
				}
			});
			pack();

			// Centres the dialog horizontally over the owner frame, 50 pixels below its top edge.
			int centredX = owner.getX() + ((owner.getWidth() - this.getWidth()) / 2);

			this.setLocation(centredX, owner.getY() + 50);
		}

		/** @return all updates to be processed */
		public Map<String, String> getSetUpdates()
		{
			return pPanel.getSetUpdates();
		}

		/** @return all deletions to be processed */
		public Vector<String> getDelUpdates()
		{
			return pPanel.getDelUpdates();
		}
	}

	/**
	 * <p>VHDlg</p>
	 * <p>Show The complete Version History for the Resource</p>
	 */
	public class VHDlg extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private JButton okButton = new JButton(RB.getString("JCRTree.ok.txt"));
		private JButton cancelButton = new JButton(RB.getString("JCRTree.cancel.txt"));

		/** The property panel */
		PropertyPanel pPanel;
		JTextArea txt = new JTextArea();

		/** Stores the current properties */
		Map<String, String> origNV = new HashMap<String, String>();
		List<Version> versionList;
		/** Constructor. Builds the GUI. */
		public VHDlg(Frame owner, List<Version> propsList, boolean modal)
		{
			// Modal dialog that draws the version history as a tree of boxes.
			super(owner, "Version History", modal);

			versionList = propsList;
			// Create the button panel.
			JPanel buttonsPanel = new JPanel();
			pPanel = new PropertyPanel(origNV);
			buttonsPanel.setLayout(new FlowLayout());
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			this.getContentPane().setLayout(new BorderLayout());
			// The drawing sits in a scroll pane, so tall histories can be scrolled.
			this.getContentPane().add(new JScrollPane(new DrawingPane(versionList)),
					BorderLayout.CENTER);
			this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			this.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent evt)
				{
					okButton.requestFocus();
				}
			});
			pack();

			int centredX = owner.getX() + ((owner.getWidth() - this.getWidth()) / 2);

			this.setLocation(centredX, owner.getY() + 50);
			// Sets a fixed 600x750 size after pack and placement.
			this.setSize(600, 750);
		}

		/** @return all updates to be processed */
		public Map<String, String> getSetUpdates()
		{
			return pPanel.getSetUpdates();
		}

		/** @return all deletions to be processed */
		public Vector<String> getDelUpdates()
		{
			return pPanel.getDelUpdates();
		}

		public class DrawingPane extends JPanel
		{
			private static final long serialVersionUID = 1L;

			List<Version> versionList;
			private static final int WIDTH = 80;
			private static final int HEIGHT = 25;
			private static final int GAP = 15;

			public DrawingPane(List<Version> _versionList)
			{
				this.versionList = _versionList;
			}

			public Dimension getPreferredSize()
			{
				// The height grows by 80 pixels per version plus 100, so ten versions ask for 900.
				return new Dimension(500, versionList.size() * (WIDTH) + 100);
			}

			public void paint(Graphics g)
			{
				Graphics2D g2 = (Graphics2D) g;

				try
				{
					// The path of the first version in the list is drawn at the top left.
					String path = versionList.get(0).getPath();

					g.drawString(path, 5, 15);
				}
				catch (RepositoryException e)
				{
					e.printStackTrace();
				}
				// Drawing starts with the first version, centred at x=100 and y=20, and recurses
				// through successors.
				drawVersions(g2, versionList.get(0), 100, 20);
			}

			private void drawVersions(Graphics2D g, Version root, int x, int y)
			{
				try
				{
					// Draws one 80x25 box centred on x with its name centred inside, then each
					// successor one step lower; the first successor is directly below, and the
					// i-th is shifted right by i*95.
					Font font = this.getFont();
					FontRenderContext frc = g.getFontRenderContext();

					// Draw parent
					g.drawRect(x - WIDTH / 2, y, WIDTH, HEIGHT);

					String text = root.getName();
					double width = font.getStringBounds(text, frc).getWidth();

					// The text is centred by its measured width, with the baseline 7 pixels above
					// the box's bottom edge.
					g.drawString(text, x - (int) width / 2, y + HEIGHT - 7);

					y += HEIGHT;

					Version[] versions = root.getSuccessors();

					for (int i = 0; i < versions.length; i++)
					{
						// Starting from the parent at (100,20), y becomes 45; the first successor
						// gets a line from (100,45) to (100,70) and is drawn at (100,70).
						if (i == 0)
							g.drawLine(x, y, x, y + HEIGHT);
						else
						{
							// For the second successor (i=1), a line runs at y=33 from x=140 to
							// 195, then down to y=70, and the child is drawn centred at x=195.
							g.drawLine(x + WIDTH / 2, y - HEIGHT / 2, x + i * (WIDTH + GAP), y
									- HEIGHT / 2);
							g.drawLine(x + i * (WIDTH + GAP), y - HEIGHT / 2, x + i * (WIDTH + GAP),
									y + HEIGHT);
						}
						// Recursion follows getSuccessors, so a branch in the history becomes a
						// column further to the right.
						drawVersions(g, versions[i], x + i * (WIDTH + GAP), y + HEIGHT);
					}
				}
				catch (RepositoryException e)
				{
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * <p>AboutDlg</p>
	 * <p>Dialog listing the repository descriptors</p>
	 */
	public class AboutDlg extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private JButton okButton = new JButton(RB.getString("JCRTree.ok.txt"));
		private JButton cancelButton = new JButton(RB.getString("JCRTree.cancel.txt"));

		/** The descriptor text */
		JTextArea details = new JTextArea();

		/** Constructor. Builds the GUI. */
		public AboutDlg(Frame owner, boolean modal)
		{
			// Lists every descriptor of the open repository r as "key = value" lines in a text
			// area.
			super(owner, "Repository details", modal);

			// Create the button panel.
			JPanel buttonsPanel = new JPanel();
			buttonsPanel.setLayout(new FlowLayout());
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(new JScrollPane(this.details), BorderLayout.CENTER);
			this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			this.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent evt)
				{
					okButton.requestFocus();
				}
			});
			pack();

			int centredX = owner.getX() + ((owner.getWidth() - this.getWidth()) / 2);

			this.setLocation(centredX, owner.getY() + 50);
			this.setSize(600, 750);
			StringBuffer sb = new StringBuffer(256);

			sb.append("Repository Descriptors\r\n");
			String[] dKeys = r.getDescriptorKeys();

			for (int i = 0; i < dKeys.length; i++)
			{
				sb.append(dKeys[i] + " = " + r.getDescriptor(dKeys[i]) + "\r\n");
			}
			details.setText(sb.toString());
		}
	}

	public class AddDlg extends JDialog
	{
		private static final long serialVersionUID = 1L;
		private JButton okButton = new JButton(RB.getString("JCRTree.ok.txt"));
		private JButton cancelButton = new JButton(RB.getString("JCRTree.cancel.txt"));
		/**
		 * Type given to the new node; replaced by the text of nodeTypeField when OK is pressed.
		 */
		String nodeType = "nt:unstructured";
		boolean confirmed = false;
		/** Stores the current properties */
		Map<String, String> origNV = new HashMap<String, String>();

		/** The property panel */
		PropertyPanel pPanel;
		/**
		 * The new child's name, read by miAdd_Action after the dialog closes.
		 */
		JTextField name = new JTextField(20);
		JTextArea content = new JTextArea();
		JTextField nodeTypeField = new JTextField("nt:unstructured");
		JPanel hdrPanel = new JPanel();

		/** Constructor. Builds the GUI. */
		public AddDlg(Frame owner, boolean modal)
		{
			super(owner, modal);

			hdrPanel.setLayout(new BorderLayout());

			hdrPanel.add(name, BorderLayout.CENTER);
			hdrPanel.add(nodeTypeField, BorderLayout.EAST);
			hdrPanel.add(content, BorderLayout.SOUTH);

			// Create the button panel.
			JPanel buttonsPanel = new JPanel();

			pPanel = new PropertyPanel(origNV);
			buttonsPanel.setLayout(new FlowLayout());
			buttonsPanel.add(okButton);
			buttonsPanel.add(cancelButton);
			this.getContentPane().setLayout(new BorderLayout());
			this.getContentPane().add(hdrPanel, BorderLayout.NORTH);
			this.getContentPane().add(pPanel, BorderLayout.CENTER);
			this.getContentPane().add(buttonsPanel, BorderLayout.SOUTH);
			okButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// The type field's text is taken only on OK, together with setting confirmed.
					nodeType = nodeTypeField.getText();
					confirmed = true;
					dispose();
				}
			});
			cancelButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					dispose();
				}
			});
			this.addWindowListener(new WindowAdapter()
			{
				public void windowOpened(WindowEvent evt)
				{
					okButton.requestFocus();
				}
			});
			pack();

			int centredX = owner.getX() + ((owner.getWidth() - this.getWidth()) / 2);

			this.setLocation(centredX, owner.getY() + 50);
		}

		/** @return all updates to be processed */
		public Map<String, String> getSetUpdates()
		{
			return pPanel.getSetUpdates();
		}
	}

	/** A custom panel for setting and unsetting properties */
	public class PropertyPanel extends JPanel
	{
		private static final long serialVersionUID = 1L;
		/** Scrollbar */
		JScrollPane propPane;
		/** Panel for holding different properties */
		JPanel propPanel;
		GridBagLayout gbl;
		Map<String, String> _propertyMap;

		Vector<JTextField> labels = new Vector<JTextField>(25);
		Vector<JTextField> textfields = new Vector<JTextField>(25);
		private JButton newpropButton = new JButton(RB.getString("JCRTree.newprop.txt"));

		public PropertyPanel(Map<String, String> propertyMap)
		{
			// Shows one editable row per property and, on request, reports sets and deletions
			// against the original map.
			_propertyMap = propertyMap;
			propPanel = new JPanel();
			propPane = new JScrollPane(propPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			propPane.setSize(100, 100);
			gbl = new GridBagLayout();
			propPanel.setLayout(gbl);
			this.setLayout(new BorderLayout());
			this.add(newpropButton, BorderLayout.NORTH);
			this.add(propPane, BorderLayout.CENTER);

			// Rows for existing properties have read-only names; only rows added with the
			// new-property button get an editable name.
			for (String key : _propertyMap.keySet())
			{
				addProperty(key, _propertyMap.get(key), false);
			}
			newpropButton.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					// Adds an empty row with an editable name, then lays out and packs the
					// enclosing window so it grows to show it.
					addProperty("", "", true);
					propPanel.doLayout();
					propPane.doLayout();
					// the dialog grows to show the new row
					if (getParent() != null)
						SwingUtilities.getWindowAncestor(PropertyPanel.this).pack();
				}
			});
		}

		/** @return all updates to be processed */
		public Map<String, String> getSetUpdates()
		{
			// With original {a=1, b=2} and rows a=1, b=5, c=7, the sets are b=5 and c=7; unchanged
			// rows, empty names and empty values are left out.
			Map<String, String> setUpdates = new HashMap<String, String>();

			for (int i = 0; i < labels.size(); ++i)
			{
				String label = labels.get(i).getText();
				String text = textfields.get(i).getText();

				if (label.length() == 0)
					continue;
				if (!_propertyMap.containsKey(label) || !text.equals(_propertyMap.get(label)))
				{
					if (text.length() > 0)
						setUpdates.put(label, text);
				}
			}
			return setUpdates;
		}

		/** @return all deletions to be processed */
		public Vector<String> getDelUpdates()
		{
			Vector<String> delUpdates = new Vector<String>(5);

			for (int i = 0; i < labels.size(); ++i)
			{
				String label = labels.get(i).getText();
				String text = textfields.get(i).getText();

				// A row whose value is empty counts as a deletion; rows with an empty name are
				// ignored.
				if (label.length() > 0 && text.length() == 0)
					delUpdates.add(label);
			}
			return delUpdates;
		}

		/** Adds a property to the list */
		public void addProperty(String propName, String propVal, boolean nameEditable)
		{
			// labels and textfields get one entry per row at the same index, and the update
			// methods read them in pairs.
			JTextField value = new JTextField(propVal, 30);
			JTextField name = new JTextField(propName, 20);

			// Existing properties keep their names read-only, so a rename shows up as a new row
			// rather than an edit.
			name.setEditable(nameEditable);

			GridBagConstraints gbc = new GridBagConstraints();

			gbc.fill = GridBagConstraints.HORIZONTAL;

			gbc.weightx = 1.0;
			gbc.anchor = GridBagConstraints.WEST; // west align
			// RELATIVE then REMAINDER puts the name and the value on one grid row.
			gbc.gridwidth = GridBagConstraints.RELATIVE;
			name.setSize(50, 21);
			propPanel.add(name, gbc);
			gbc.gridwidth = GridBagConstraints.REMAINDER;
			gbc.weightx = 1.0;
			value.setSize(80, 21);
			propPanel.add(value, gbc);

			labels.add(name);
			textfields.add(value);
		}
	}

	public class PropName
	{
		String ns = null;
		String name = null;
		String prefix = null;

		public PropName(String pname)
		{
			// Splits an optional "{uri}" part and then an optional "prefix:" part. For
			// "{ns}ex:title" this gives ns "ns", prefix "ex" and name "title"; for "jcr:title" it
			// gives prefix "jcr" and name "title".
			int p = pname.indexOf('}');

			if (p > 0)
			{
				this.name = pname.substring(p + 1);
				this.ns = pname.substring(1, p);
			}
			else
			{
				this.name = pname;
			}
			// p > 0 is required, so a name starting with ':' keeps the colon and gets no prefix.
			p = this.name.indexOf(":");
			if (p > 0)
			{
				this.prefix = this.name.substring(0, p);
				this.name = this.name.substring(p + 1);
			}
		}

		public String getName()
		{
			return this.name;
		}

		public String getNS()
		{
			return this.ns;
		}

		public String getPrefix()
		{
			return this.prefix;
		}
	}

	private void copySubTree(File dir, Node jcrNode)
	{
		try
		{
			// listFiles returns null for a path that is not a directory, so a plain file is
			// imported on its own.
			File[] ff = dir.isDirectory() ? dir.listFiles() : new File[] { dir };

			// Directories become nt:folder nodes filled recursively; plain files become nt:file
			// nodes. Nodes are added in the session only, and no session.save is called here.
			for (int i = 0; i < ff.length; i++)
			{
				if (ff[i].isDirectory())
				{
					Node newFolder = jcrNode.addNode(ff[i].getName(), "nt:folder");
					copySubTree(ff[i], newFolder);
				}
				else
				{
					// Each file gets a jcr:content child of type nt:resource that holds its data
					// and modification time.
					Node newFile = jcrNode.addNode(ff[i].getName(), "nt:file");
					Node content = newFile.addNode("jcr:content", "nt:resource");

					// The modification time is set to the moment of import, not the file's own
					// timestamp.
					content.setProperty("jcr:lastModified", new GregorianCalendar());
					try
					{
						// The file's stream is passed to setProperty, which reads it into the
						// binary value.
						content.setProperty("jcr:data", new FileInputStream(ff[i]));
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}

				}
			}
		}
		catch (RepositoryException e)
		{
			e.printStackTrace();
		}
	}

	private class DNDTree extends JTree implements DropTargetListener, DragSourceListener,
			DragGestureListener
	{
		private static final long serialVersionUID = 1L;
		/**
		 * Tree that is both drag source and drop target: m_drag creates a gesture recognizer,
		 * while the drop target is registered in all cases and m_drop decides whether drags are
		 * accepted.
		 */
		protected DragSource m_dragSource = null;
		protected DropTarget m_dropTarget = null;
		protected boolean m_drag;
		protected boolean m_drop;

		public DNDTree()
		{
			Init(true, true);
		}

		public DNDTree(boolean drag, boolean drop)
		{
			Init(drag, drop);
		}

		public DNDTree(TreeModel model, boolean drag, boolean drop)
		{
			super(model);
			Init(drag, drop);
		}

		private void Init(boolean drag, boolean drop)
		{
			m_drag = drag;
			m_drop = drop;

			if (m_drag)
			{
				// Drags may copy or move; the gesture is handed to dragGestureRecognized.
				m_dragSource = new DragSource();
				int actions = DnDConstants.ACTION_COPY_OR_MOVE;

				m_dragSource.createDefaultDragGestureRecognizer(this, actions, this);
			}

			m_dropTarget = new DropTarget(this, this);
		}

		// DropTargetListener
		public void dragEnter(DropTargetDragEvent e)
		{
			// dragEnter accepts the offered action only when drops are enabled.
			if (m_drop)
				e.acceptDrag(e.getDropAction());
			else
				e.rejectDrag();
		}

		public void dragExit(DropTargetEvent e)
		{}

		public void dragOver(DropTargetDragEvent e)
		{
			// Over a row, the drag is accepted only on collection nodes; over empty space the last
			// accept or reject stays in force.
			int x = e.getLocation().x;
			int y = e.getLocation().y;
			TreePath path = getPathForLocation(x, y);
			if (path != null)
			{
				JCRTreeNode node = (JCRTreeNode) path.getLastPathComponent();

				if (node.isCollection)
					e.acceptDrag(e.getDropAction());
				else
					e.rejectDrag();
			}
		}

		public void drop(DropTargetDropEvent event)
		{
			// Accept or reject the drop
			int acceptableActions = event.getSourceActions() & (DnDConstants.ACTION_COPY_OR_MOVE);

			// Rejects drops whose source offers neither copy nor move.
			if (acceptableActions == DnDConstants.ACTION_NONE)
			{
				event.rejectDrop();
				return;
			}
			event.acceptDrop(event.getDropAction());

			// Begin by getting the Transferable Object
			Transferable transferable = event.getTransferable();

			// Get an array of DataFlavor objects
			DataFlavor[] flavors = event.getCurrentDataFlavors();

			// Look for handleable flavors
			for (int i = 0; i < flavors.length; i++)
			{
				// Flavors are tried in the order the drop offers them, and the first one handled
				// ends the drop.
				DataFlavor dataFlavor = flavors[i];

				try
				{
					// this handles file drag and drop
					if (dataFlavor.equals(DataFlavor.javaFileListFlavor))
					{
						int x = event.getLocation().x;
						int y = event.getLocation().y;
						TreePath tp = getPathForLocation(x, y);

						if (tp != null)
						{
							JCRTreeNode node = (JCRTreeNode) tp.getLastPathComponent();
							// A file list from the desktop: each file or folder is copied under
							// the collection node at the drop point.
							List<File> fileList = (List<File>) transferable.getTransferData(dataFlavor);
							for (int j = 0; j < fileList.size(); j++)
							{
								File f = fileList.get(j);
								Node jcrNode = node.JCRNode;

								copySubTree(f, jcrNode);
							}
							// The target node's children are reloaded so the imported nodes show
							// up in the tree.
							node.populated = false;
							node.removeAllChildren();
							if (node.populateCollections(JCRTree.this, true))
								((DefaultTreeModel) jTree.getModel()).nodeStructureChanged(node);
						}
						// The drop counts as complete even when no row lies under the pointer.
						event.dropComplete(true);
						return;
					}
					// internal drag within the tree; no move is performed
					else if ("JCRTree.Resource".equals(dataFlavor.getHumanPresentableName()))
					{
						// The internal flavor is recognised by its human-readable name, which
						// matches the name given in WebDAVTransferable.
						JCRTreeNode source = (JCRTreeNode) transferable.getTransferData(dataFlavor);
						String s = source.fullName;
						int x = event.getLocation().x;
						int y = event.getLocation().y;
						TreePath tp = getPathForLocation(x, y);

						if (tp != null)
						{
							JCRTreeNode node = (JCRTreeNode) tp.getLastPathComponent();
							URL _url = null;
							try
							{
								_url = new URL(node.fullName);
							}
							catch (MalformedURLException e)
							{
								_url = null;
							}
							if (_url != null)
							{
								Node node1 = node.JCRNode;
							}
						}
						event.dropComplete(true);
						return;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
					// Any failure while reading or copying the data marks the drop as failed.
					event.dropComplete(false);
					return;
				}
			}
			// no supported flavor found
			event.dropComplete(false);
			// Reached only when none of the offered flavors was handled.
			return;
		}

		protected boolean itemCanBeDroppedOn(Object ob)
		{
			return true;
		}

		public void dropActionChanged(DropTargetDragEvent dtde)
		{}

		// DragGestureListener
		public void dragGestureRecognized(DragGestureEvent e)
		{
			// The dragged node is the current selection, not necessarily the row under the
			// pointer.
			TreePath treepath = getSelectionPath();

			if (treepath != null)
			{
				Object o = treepath.getLastPathComponent();
				WebDAVTransferable wt = new WebDAVTransferable((JCRTreeNode) o);

				m_dragSource.startDrag(e, null, wt, this);
			}

		}

		// DragSourceListener
		public void dragDropEnd(DragSourceDropEvent e)
		{
			// Clears the drag state so the next drag writes a new temp file.
			JCRTree.this.dndFile = null;
			JCRTree.this.dndString = null;
			JCRTree.this.inDragDrop = false;
			if (e.getDropSuccess())
			{}
			JCRTree.this.inDragDrop = false;
		}

		public void dragEnter(DragSourceDragEvent e)
		{}

		public void dragExit(DragSourceEvent e)
		{}

		public void dragOver(DragSourceDragEvent e)
		{}

		public void dropActionChanged(DragSourceDragEvent e)
		{}
	}

	private class WebDAVTransferable implements Transferable, ClipboardOwner
	{
		/**
		 * Flavor for JCRTreeNode objects within this program; DNDTree.drop looks for its
		 * human-readable name.
		 */
		private DataFlavor resourceFlavor = new DataFlavor(JCRTreeNode.class, "JCRTree.Resource");
		private DataFlavor[] flavors =
			{ resourceFlavor, DataFlavor.javaFileListFlavor };
		private List<DataFlavor> flavorList = Arrays.asList(flavors);
		transient Object m_obj;

		public WebDAVTransferable(JCRTreeNode node)
		{
			m_obj = node;
		}

		public synchronized DataFlavor[] getTransferDataFlavors()
		{
			return flavors;
		}

		public boolean isDataFlavorSupported(DataFlavor df)
		{
			return flavorList.contains(df);
		}

		public void lostOwnership(Clipboard c, Transferable t)
		{
			m_obj = null;
		}

		public synchronized Object getTransferData(DataFlavor df)
				throws UnsupportedFlavorException, IOException
		{
			// The resource flavor hands back the node itself; the file list flavor writes the
			// node's content to a temp file first.
			if (df.equals(resourceFlavor))
				return m_obj;
			else if (df.equals(DataFlavor.javaFileListFlavor))
			{
				// The temp file is written once per drag and reused on repeated calls until
				// dragDropEnd clears dndFile.
				if (dndFile == null)
				{
					byte[] buffer = new byte[8192];

					// The file is named after the node's resName in java.io.tmpdir and is marked
					// for deletion when the JVM exits.
					dndFile = new File(tmpdir + File.separator + ((JCRTreeNode) m_obj).resName);
					dndFile.deleteOnExit();
					OutputStream os = null;
					InputStream is = null;

					try
					{
						Node jcrNode = ((JCRTreeNode) m_obj).JCRNode;

						if (jcrNode.isNodeType("nt:file"))
						{
							// Data is copied only for nt:file nodes, from jcr:content/jcr:data;
							// for other nodes nothing is written to the file.
							Node cn = jcrNode.getNode("jcr:content");

							is = cn.getProperty("jcr:data").getBinary().getStream();
							os = new FileOutputStream(dndFile);

							int len;

							// Copies the binary stream in 8 KB chunks until read returns -1.
							while ((len = is.read(buffer, 0, buffer.length)) != -1)
							{
								os.write(buffer, 0, len);
							}
						}
					}
					catch (RepositoryException e)
					{
						return null;
					}
					finally
					{
						if (os != null)
						{
							try
							{
								os.close();
							}
							catch (IOException e)
							{
							}
							if (is != null)
								try
								{
									is.close();
								}
								catch (IOException e)
								{
								}
						}
					}

					// Set once the temp file has been produced for this drag.
					inDragDrop = true;
				}
				// Returned as a one-element list, the form javaFileListFlavor expects.
				java.util.List<File> l = new ArrayList<File>();

				l.add(dndFile);
				return l;
			}
			else
				return null;
		}
	}

	/**
	 * Connection state set by miOpen_Action and the workspace selector, and read by the action
	 * methods and dialogs.
	 */
	private Repository r;
	private Session session;
	private Workspace workspace;
	private String[] workspaces;

	private NamespaceRegistry nsr;

	/**
	 * Returns the prefix to put in front of a property name, or null for a bare name. Given prefix
	 * and no URI: the prefix is checked with nsr.getURI and returned. Given URI: the registered
	 * prefix is used, unless the name carries a different one, in which case that prefix is
	 * registered for the URI. An unregistered URI with no prefix gets a generated prefix.
	 */
	private String getPrefix(PropName pn)
	{
		String prefix = pn.getPrefix();
		String nsURI;

		try
		{
			try
			{
				nsURI = pn.getNS();
				// A name with neither prefix nor URI throws here, and the catch then returns null
				// so the caller writes the bare name.
				if (nsURI == null)
				{
					if (prefix == null)
						throw new NamespaceException();
					nsURI = nsr.getURI(prefix);
					prefix = pn.getPrefix();
				}
				else
				{
					// If the URI is not registered, getPrefix throws NamespaceException and the
					// catch below decides the prefix.
					prefix = nsr.getPrefix(nsURI);
					if (pn.getPrefix() != null && !prefix.equals(pn.getPrefix()))
					// this deals with a conflict in namespaces
					{
						nsr.registerNamespace(pn.getPrefix(), pn.getNS());
						prefix = pn.getPrefix();
					}
				}
			}
			catch (NamespaceException e)
			{
				// A name that has neither prefix nor URI also lands here, and in that case no
				// prefix is returned.
				if (pn.getPrefix() == null && pn.getNS() != null)
				{
					// Generated prefixes are gp1, gp2 and so on, registered for the URI so the
					// name can be written.
					String genPrefix = generatePrefix();

					nsr.registerNamespace(genPrefix, pn.getNS());
					prefix = genPrefix;
				}
				else
					prefix = pn.getPrefix();
			}
		}
		catch (RepositoryException e)
		{}
		return prefix;
	}

	/**
	 * Numbering for generated prefixes; it starts at 1 for each run of the program.
	 */
	private static int counter = 1;

	private static String generatePrefix()
	{
		// The post-increment returns the current number and then advances it, so the first call
		// gives "gp1".
		return "gp" + counter++;
	}

	/**
	 * Concatenates 2 paths together and ensures that the result does not have dup slash (/) chars.
	 * It can handle cases where segment is an absolute-like path eg '/a/b/c' and all combinations
	 * where path has a terminating '/'or not and segment has a starting slash or not.  
	 * If one argument is null, the other one is returned trimmed.
	 * Both arguments are trimmed of leading/trailing whitespace.
	 * 
	 * @param path ahead of slash char
	 * @param segment after slash char
	 * @return result.  If both arguments are null, returns "" (empty string)
	 */
	public static String addSegment(String path, String segment)
	{
		// Joins two path pieces with one slash between them: ("/a/", "/b") and ("/a", "b") both
		// give "/a/b", ("", "b") gives "/b", and ("/a", "/") gives "/a/".
		if (path == null && segment == null)
			return "";
		else if (path == null)
			return segment.trim();
		else if (segment == null)
			return path.trim();

		// Both pieces are trimmed of surrounding whitespace before joining.
		StringBuffer tmp = new StringBuffer(path.trim());

		// if path empty or last char not /, add a slash char
		if (tmp.length() == 0 || tmp.charAt(tmp.length() - 1) != '/')
			tmp.append("/");

		// A segment that is just "/" adds nothing, since the path already ends with a slash.
		String tmpSegment = segment.trim();

		// if first char of segment is /, remove it except if length is 1
		if (tmpSegment.length() > 0 && tmpSegment.charAt(0) == '/')
		{
			if (tmpSegment.length() > 1)
				tmp.append(tmpSegment.substring(1));
		}
		else
		{
			tmp.append(tmpSegment);
		}
		return tmp.toString();
	}

	/**
	 * Tree model for the node tree; its overridden method passes straight to DefaultTreeModel.
	 */
	class JCRTreeModel extends DefaultTreeModel
	{
		private static final long serialVersionUID = 1L;

		public JCRTreeModel(TreeNode node)
		{
			super(node);
		}

		public JCRTreeModel(TreeNode node, boolean asksAllowsChildren)
		{
			super(node, asksAllowsChildren);
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue)
		{
			super.valueForPathChanged(path, newValue);
		}
	}
}
