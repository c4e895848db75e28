/*
 * A Swing panel that shows a directory listing built from encoded entry strings, optionally with
 * separate size and date columns. It turns mouse, keyboard, popup-menu and drag-and-drop actions
 * into events for a single registered listener. setEntries parses each entry of the form
 * name<size<date, decodes '?' markers and '|' tree prefixes into indented FileLabel rows with
 * icons, and fills mainList; in column mode it also fills sizeList and dateList, and row 0 of each
 * is a header. Because of that header, list rows are one above entry indices in column mode, so
 * the selection, search and popup methods shift by one. Menu choices, header clicks, double
 * clicks, Enter, Delete and drops all reach the listener as ActionEvents whose command string
 * names the action, while drops also record a location or external file paths for the listener to
 * read back. setEntries reads messages and the scroll pane, so both need setting first.
 */
package unlimited.filebrowser;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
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
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.File;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

import unlimited.filebrowser.util.OsUtil;
import unlimited.filebrowser.util.ShellIcons;
import unlimited.filelist.FileListComponent;

/**
 * File list panel with optional size/date columns, a popup menu and drag & drop support.
 */
public class FileListPanel extends JPanel
		implements FileListComponent, KeyListener, ActionListener,
		MouseListener, MouseMotionListener, ItemListener,
		ItemSelectable, DropTargetListener, DragSourceListener, DragGestureListener {

	/**
	 * Name column; its rows are the FileLabels in labels, and its selection is the one read by
	 * every selection method here.
	 */
	JList mainList;

	JList sizeList;

	JList dateList;

	/**
	 * Rows for the size and date columns, rebuilt by setEntries in column mode; element 0 is the
	 * header label, so they line up with labels row for row.
	 */
	Vector sizeCells = null;

	Vector dateCells = null;

	// drag & drop
	DropTarget dropTarget = null;

	DragSource dragSource = null;

	/**
	 * Paths from the last external drop; drop clears it, then appends the toString of each dropped
	 * File, and getDroppedFiles hands out this same Vector.
	 */
	Vector droppedFiles = new Vector();

	// lists
	Vector entries = null;

	/**
	 * Row values for mainList: one FileLabel per entry, preceded by nameHeader in column mode,
	 * which is why a column-mode list row is the entry index plus one.
	 */
	Vector labels = null;

	// variables for icons
	Image upIcon = null;

	Image driveIcon = null;

	Image dirIcon = null;

	Image fileIcon = null;

	Image linkIcon = null;

	Image unknownIcon = null;

	Image textIcon = null;

	Image dataIcon = null;

	Image desktopIcon = null;

	Image homeIcon = null;

	Image myDocsIcon = null;

	Image rootIcon = null;

	Image hostIcon = null;

	Image netIcon = null;

	Image tempIcon = null;

	Image defaultIcon = null;

	// other variables
	String separator = "\\";

	boolean useSystemIcons = true;

	// listeners
	transient ActionListener actionListener;

	transient ItemListener itemListener;
	/**
	 * Receives copies of mouseMoved and mouseDragged events, re-based to screen coordinates by
	 * toScreenPoint.
	 */
	transient MouseMotionListener mouseMotionListener = null;

	// events
	boolean newEventsOnly = false;

	// columns
	boolean columnsVisible = false;

	// other flags
	boolean openEnabled = true;

	boolean deleteEnabled = true;

	boolean renameEnabled = true;

	boolean chmodEnabled = true;

	boolean transferEnabled = true;

	boolean mkdirEnabled = true;

	boolean changeDirEnabled = true;

	boolean refreshEnabled = true;

	boolean sortEnabled = true;

	boolean dirInfoEnabled = true;

	boolean dragEnabled = true;

	boolean favoritesEnabled = false;

	boolean saveAsEnabled = true;

	boolean hiddenEnabled = true;

	/**
	 * Needed together with chmodEnabled for the CHMOD popup item to appear.
	 */
	private boolean permissionsEnabled;

	/**
	 * Needed together with deleteEnabled for Delete or Backspace to fire DELETE.
	 */
	private boolean keyDeleteEnabled;

	/**
	 * Picks the local or remote variant of commands, such as DELETE_LOCAL or DELETE_REMOTE, allows
	 * system-icon lookup through the path built in setEntries, and changes which popup items
	 * appear.
	 */
	private boolean localMode;

	/**
	 * In local mode this suppresses the popup on the first rows, adds extra directory items and
	 * changes the fallback row chosen by selectDefault.
	 */
	private boolean openWithEnabled;

	/**
	 * When set, a right, meta or alt press on mainList opens the popup from mousePressed.
	 */
	private boolean popupOnDrag;

	// column headers
	FileLabel nameHeader = null;

	FileLabel sizeHeader = null;

	FileLabel dateHeader = null;

	/**
	 * Read by setEntries to set the vertical scroll step; setScrollPane also makes it a drop
	 * target handled by this panel.
	 */
	JScrollPane scrollPane = null;

	/**
	 * Point where the last internal string drop landed, in drop-target coordinates, stored before
	 * DND is fired.
	 */
	private Point dropLocation;

	/**
	 * Location of the label at the first saved selected row, recorded when an outgoing drag enters
	 * a target.
	 */
	private Point dragLocation;

	/**
	 * Show/hide-hidden item of the current popup; actionPerformed compares each event source with
	 * it to flip showHiddenNext.
	 */
	private MenuItem hiddenItem = null;

	/**
	 * Current popup, replaced by a new one each time the menu opens.
	 */
	PopupMenu popup = null;

	/**
	 * Decides whether the next popup offers SHOWHIDDEN (true) or HIDEHIDDEN (false).
	 */
	private boolean showHiddenNext = true;

	// saving last selection
	int[] selectedIndices = new int[]{ -1};

	// custom commands
	Vector fileCommands = new Vector();

	/**
	 * Custom command names for directories (fileCommands holds those for files); the popup turns
	 * each name into an item whose command is a CUSTOM prefix, a '|' and the name.
	 */
	Vector dirCommands = new Vector();

	// root label
	String rootLabel = "";

	// message resources
	Properties messages;

	/**
	 * Shared by all instances; the same fixed cell height on every list keeps the three columns
	 * row-aligned.
	 */
	static int rowHeight = 16;

	/**
	 * Set by a non-popup drag on a list or by an outgoing drag entering a target; only setDragging
	 * clears it.
	 */
	boolean dragging;

	boolean repaintEnabled = true;

	/**
	 * Builds only mainList; the size and date lists and the header labels are created later by
	 * setEntries in column mode. The gesture recognizer allows copy drags from mainList, and the
	 * drop target routes drops on it to this panel's handlers.
	 */
	public FileListPanel() {

		mainList = new JList();

		mainList.setCellRenderer(new FileCellRenderer());

		mainList.setSelectionBackground(new Color(0, 0, 150));

		mainList.setSelectionForeground(Color.white);

		mainList.addMouseListener(this);

		mainList.addKeyListener(this);

		mainList.setFixedCellHeight(rowHeight);

		// drag & drop
		dropTarget = new DropTarget(mainList, this);

		dragSource = new DragSource();

		dragSource.createDefaultDragGestureRecognizer(mainList, DnDConstants.ACTION_COPY, this);

		setBackground(Color.white);

	}

	/**
	 * Appends without checking for duplicates, so adding the same name twice gives two popup
	 * items.
	 */
	public void addFileCommand(String command) {

		fileCommands.addElement(command);

	}

	public void addDirCommand(String command) {

		dirCommands.addElement(command);

	}

	/**
	 * Holds one listener: a second call replaces the first instead of adding to it.
	 */
	public synchronized void addActionListener(ActionListener l) {

		actionListener = l;

		newEventsOnly = true;

	}

	public synchronized void addItemListener(ItemListener l) {

		itemListener = l;

		newEventsOnly = true;

	}

	@Override
	public synchronized void addMouseMotionListener(MouseMotionListener l) {

		mouseMotionListener = l;

		newEventsOnly = true;

	}

	public synchronized void removeItemListener(ItemListener l) {

		itemListener = null;

	}

	/**
	 * Every popup item registers this panel, so each menu choice arrives here and is re-fired with
	 * this panel as source and the item's command. The hidden-files item also flips
	 * showHiddenNext, so the next popup offers the opposite choice.
	 */
	public void actionPerformed(ActionEvent e) {

		if (e.getSource() == hiddenItem)
			showHiddenNext = !showHiddenNext;

		fireActionEvent(new ActionEvent(this, 0, e.getActionCommand()));

	}

	protected void fireActionEvent(ActionEvent e) {

		if (actionListener != null)
			actionListener.actionPerformed(e);

	}

	/**
	 * Re-fires as an item event from this panel carrying getSelectedIndex, which in column mode is
	 * already shifted down past the header.
	 */
	public void itemStateChanged(ItemEvent e) {

		fireItemEvent(new ItemEvent(this, getSelectedIndex(), this, ItemEvent.SELECTED));

	}

	protected void fireItemEvent(ItemEvent e) {

		if (itemListener != null)
			itemListener.itemStateChanged(e);

	}

	/**
	 * Used to split drive and tree names into tokens and, in the popup, to tell directories (name
	 * ends with separator) and the parent entry ('..' plus separator).
	 */
	public void setSeparator(String separator) {

		this.separator = separator;

	}

	public void setDirIcon(Image dirIcon) {

		this.dirIcon = dirIcon;

	}

	public void setFileIcon(Image fileIcon) {

		this.fileIcon = fileIcon;

	}

	public void setLinkIcon(Image linkIcon) {

		this.linkIcon = linkIcon;

	}

	public void setUnknownIcon(Image unknownIcon) {

		this.unknownIcon = unknownIcon;

	}

	public void setTextIcon(Image textIcon) {

		this.textIcon = textIcon;

	}

	public void setDataIcon(Image dataIcon) {

		this.dataIcon = dataIcon;

	}

	public void setDesktopIcon(Image image) {

		this.desktopIcon = image;

	}

	public void setHomeIcon(Image homeIcon) {

		this.homeIcon = homeIcon;

	}

	public void setMyDocsIcon(Image myDocsIcon) {

		this.myDocsIcon = myDocsIcon;

	}

	public void setNetIcon(Image netIcon) {

		this.netIcon = netIcon;

	}

	public void setUpIcon(Image upIcon) {

		this.upIcon = upIcon;

	}

	public void setDriveIcon(Image image) {

		this.driveIcon = image;

	}

	public void setRootIcon(Image image) {

		this.rootIcon = image;

	}

	public void setHostIcon(Image hostIcon) {

		this.hostIcon = hostIcon;

	}

	public void setTempIcon(Image tempIcon) {

		this.tempIcon = tempIcon;

	}

	public void setDefaultIcon(Image defaultIcon) {

		this.defaultIcon = defaultIcon;

	}

	/**
	 * Must be set before setEntries gets a non-empty list, since setEntries reads its vertical
	 * scroll bar; it also makes the scroll pane accept drops handled by this panel.
	 */
	public void setScrollPane(JScrollPane scrollPane) {

		this.scrollPane = scrollPane;

		new DropTarget(this.scrollPane, this);

	}

	/**
	 * Counts raw list rows, so in column mode a selected header row is counted too.
	 */
	public int selectedCount() {

		return mainList.getSelectedIndices().length;

	}

	/**
	 * Each entry is split on '<' into name, size and date, so an entry with fewer than three
	 * tokens makes nextToken throw NoSuchElementException. messages must be set whenever column
	 * headers or special entries are built.
	 */
	public void setEntries(Vector entries) {

		this.entries = entries;

		labels = new Vector();

		// clearing old content
		removeAll();

		// Clears the old components; the rows themselves are replaced by setListData further down.
		mainList.removeAll();

		if (sizeList != null)
			sizeList.removeAll();

		if (dateList != null)
			dateList.removeAll();

		// Columns are built only for a non-empty list; an empty list falls back to the single-list
		// BorderLayout even when columnsVisible is set.
		if (columnsVisible && entries.size() != 0) {

			sizeCells = new Vector();

			dateCells = new Vector();

			nameHeader = new FileLabel(messages.getProperty("HEADER.FILENAME"));

			nameHeader.setFileEntry(false);

			nameHeader.setHorizontalAlignment(SwingConstants.CENTER);

			nameHeader.setBackground(new Color(230, 230, 230));

			sizeHeader = new FileLabel(messages.getProperty("HEADER.SIZE"));

			sizeHeader.setFileEntry(false);

			sizeHeader.setHorizontalAlignment(SwingConstants.CENTER);

			sizeHeader.setBackground(new Color(230, 230, 230));

			dateHeader = new FileLabel(messages.getProperty("HEADER.DATE"));

			dateHeader.setFileEntry(false);

			dateHeader.setHorizontalAlignment(SwingConstants.CENTER);

			dateHeader.setBackground(new Color(230, 230, 230));

			// Removing first keeps this panel from being registered twice on mainList when
			// setEntries runs again.
			mainList.removeMouseMotionListener(this);

			mainList.addMouseMotionListener(this);

			// date column
			dateList = new JList();

			// A fresh list is built on every call, with the same renderer, colors and fixed height
			// as mainList so rows align; the size list below repeats these steps.
			dateList.setCellRenderer(new FileCellRenderer());

			dateList.setSelectionBackground(new Color(0, 0, 150));

			dateList.setSelectionForeground(Color.white);

			dateList.addMouseListener(this);

			dateList.addMouseMotionListener(this);

			dateList.addKeyListener(this);

			dateList.setFixedCellHeight(rowHeight);

			// Lets drops on the date column reach the same drop handler.
			new DropTarget(dateList, this);

			// size column
			sizeList = new JList();

			sizeList.setCellRenderer(new FileCellRenderer());

			sizeList.setSelectionBackground(new Color(0, 0, 150));

			sizeList.setSelectionForeground(Color.white);

			sizeList.addMouseListener(this);

			sizeList.addMouseMotionListener(this);

			sizeList.addKeyListener(this);

			sizeList.setFixedCellHeight(rowHeight);

			new DropTarget(sizeList, this);

			// general
			setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));

			// Header rows go first in all three vectors, making row 0 the header and putting every
			// entry one row lower.
			labels.addElement(nameHeader);

			sizeCells.addElement(sizeHeader);

			dateCells.addElement(dateHeader);

			add(mainList);

			add(sizeList);

			add(dateList);

		} else {

			setLayout(new BorderLayout());

			add(mainList);

		}

		// getting file labels
		String currentDir = "";

		// currentDir collects, in list order, the paths of the root, drive and top-of-tree entries
		// seen so far; later plain entries join it to their caption to build a File for icon
		// lookup, so those markers must come before the entries they contain.
		for (int i = 0; i < entries.size(); i++) {

			// Example: "||notes.txt<120<D" gives name "||notes.txt", size "120" and date "D".
			String fileName = (String) entries.elementAt(i);

			StringTokenizer st = new StringTokenizer(fileName, "<");

			String name = st.nextToken();

			String size = st.nextToken();

			String date = st.nextToken();

			FileLabel label = null;

			int isRoot = 0;

			int isDrive = 0;

			int isTopTree = 0;

			// A trailing '/' or '\' marks a directory; this is tested before any marker prefix is
			// stripped.
			int isDir = ((name.endsWith("/") || name.endsWith("\\")) ? 1 : 0);

			int isMyDocs = 0;

			int isDesktop = 0;

			int isHome = 0;

			int isNetHood = 0;

			// Markers are tested longest first: '???' before '??', and both before the lone '?',
			// or a drive or top entry would be read as root. Named markers keep their word and
			// drop only the '?'.
			if (name.startsWith("???")) {

				name = name.substring(3, name.length());

				isTopTree = 1;

			} else if (name.startsWith("??")) {

				name = name.substring(2, name.length());

				isDrive = 1;

			} else if (name.startsWith("?DESKTOP")) {

				name = name.substring(1, name.length());

				isDesktop = 1;

			} else if (name.startsWith("?HOME")) {

				name = name.substring(1, name.length());

				isHome = 1;

			} else if (name.startsWith("?MYDOCS")) {

				name = name.substring(1, name.length());

				isMyDocs = 1;

			} else if (name.startsWith("?NETHOOD")) {

				name = name.substring(1, name.length());

				isNetHood = 1;

			} else if (name.startsWith("?")) {

				name = name.substring(1, name.length());

				isRoot = 1;

			}

			// Special folders ignore the entry text: the caption comes from messages (or the user
			// name for home on Unix), the icon from ShellIcons, and only the '|' indent from the
			// name.
			if (isDesktop != 0) {     // desktop folder

				label = new FileLabel(messages.getProperty("LABEL.DESKTOP"), ShellIcons.getDesktopIcon());

				label.setIndent(prefixLength(name));

			} else if (isMyDocs != 0) {    // my docs folder

				label = new FileLabel(messages.getProperty("LABEL.MYDOCS"), ShellIcons.getMyDocsIcon());

				label.setIndent(prefixLength(name));

			} else if (isHome != 0) {    // home folder

				label = new FileLabel((OsUtil.isUnix() ? System.getProperty("user.name") : messages.getProperty("LABEL.HOME")), ShellIcons.getHomeIcon());

				label.setIndent(prefixLength(name));

			} else if (isNetHood != 0) {   // network neighbourhood folder

				label = new FileLabel(messages.getProperty("LABEL.NETHOOD"), ShellIcons.getNetHoodIcon());

				label.setIndent(prefixLength(name));

			} else if (isRoot != 0) {    // root entry

				// On local Unix the root is '/' with its system name and icon, and '/' starts
				// currentDir; otherwise the configured rootLabel is shown and currentDir is left
				// unchanged.
				int prefixLength = prefixLength(name);

				if (OsUtil.isUnix() && this.localMode) {

					File f = new File("/");

					label = new FileLabel(ShellIcons.getDisplayName(f), ShellIcons.getDriveIcon(f));

					currentDir += "/";

				} else {

					label = new FileLabel(rootLabel, ShellIcons.getRootIcon());

				}

				label.setIndent(prefixLength);

			} else if (isDrive != 0) {    // local disc drive

				// Keeps the last separator-delimited token and then the text after its last '|' as
				// the drive name, e.g. "|C:" gives "C:", which is then appended with '/' to
				// currentDir.
				int prefixLength = prefixLength(name);

				StringTokenizer nameTokens = new StringTokenizer(name, separator);

				while (nameTokens.hasMoreTokens())
					name = nameTokens.nextToken();

				String driveName = name.substring(name.lastIndexOf("|") + 1, name.length());

				File f = new File((driveName + "/"));

				// Compared case-insensitively, so "A:" also gets the floppy icon.
				if (driveName.toLowerCase().equals("a:")) {    // floppy drive

					label = new FileLabel(ShellIcons.getDisplayName(f), ShellIcons.getFloppyIcon());

				} else {    // other drives

					try {

						label = new FileLabel(ShellIcons.getDisplayName(f), ShellIcons.getDriveIcon(new File((driveName + "/"))));

					} catch (Exception e) {

						// Any failure while reading the drive's display name or icon leaves a
						// plain text label without an icon.
						label = new FileLabel(driveName);

					}

				}

				label.setIndent(prefixLength);

				currentDir += (driveName + "/");

			} else if (isTopTree != 0) {    // top of tree

				// The last separator token is both the caption and a new path segment; currentDir
				// gains it plus '/' before the File is made, so on local Unix the File names the
				// full path built so far.
				int prefixLength = prefixLength(name);

				StringTokenizer nameTokens = new StringTokenizer(name, separator);

				while (nameTokens.hasMoreTokens())
					name = nameTokens.nextToken();

				currentDir += name + "/";

				if (OsUtil.isUnix() && this.localMode) {  // local unix top of tree

					File f = new File(currentDir);

					label = new FileLabel(ShellIcons.getDisplayName(f), ShellIcons.getSystemIcon(f));

				} else {  // other top of tree

					label = new FileLabel(name, ShellIcons.getFolderIcon());

				}

				label.setIndent(prefixLength);

			} else {    // other files & directories

				// icons for extensions
				int prefixLength = prefixLength(name);

				// The text after the last '|' is the caption; e.g. "||notes.txt" gives "notes.txt"
				// with indent 2, and with currentDir "/home/" the File is "/home/notes.txt".
				String fileCaption = name.substring(name.lastIndexOf("|") + 1, name.length());

				String newDir = currentDir + fileCaption;

				File f = new File(newDir);

				if (isDir != 0) {

					newDir = newDir.replace("\\", "/");

					if (OsUtil.isUnix() && this.localMode) {

						label = new FileLabel(ShellIcons.getDisplayName(f), ShellIcons.getSystemIcon(f));

					} else {

						// The caption drops the trailing separator character.
						label = new FileLabel(name.substring(name.lastIndexOf("|") + 1, name.length() - 1), ShellIcons.getFolderIcon());

					}

				} else if (name.endsWith("*")) {

					// A trailing '*' or '%' is a marker that is stripped from the caption, and
					// both get textIcon; "%d" strips two characters and gets dataIcon.
					label = new FileLabel(name.substring(name.lastIndexOf("|") + 1, name.length() - 1), this.textIcon);

				} else if (name.endsWith("%")) {

					label = new FileLabel(name.substring(name.lastIndexOf("|") + 1, name.length() - 1), this.textIcon);

				} else if (name.endsWith("%d")) {

					label = new FileLabel(name.substring(name.lastIndexOf("|") + 1, name.length() - 2), this.dataIcon);

				} else {

					// Local files take their name and icon from the system through the File built
					// above and fall back to unknownIcon on any exception; remote files get an
					// icon chosen by file name alone.
					if (localMode) {

						try {

							label = new FileLabel(ShellIcons.getDisplayName(f), ShellIcons.getSystemIcon(f));

						} catch (Exception e1) {

							label = new FileLabel(fileCaption, this.unknownIcon);

						}

					} else {

						try {

							label = new FileLabel(fileCaption, ShellIcons.getIconForName(fileCaption));

						} catch (IOException e) {

							label = new FileLabel(fileCaption, this.unknownIcon);

						}

					}

				}

				label.setIndent(prefixLength);

			}

			// Rows take the panel's colors at build time; later color changes don't reach labels
			// already built.
			label.setBackground(getBackground());

			label.setForeground(getForeground());

			labels.addElement(label);

			// Size and date cells are added per entry, keeping sizeCells and dateCells aligned
			// with labels. Directories get a blank size cell; files show the raw size string
			// padded with three spaces on each side.
			if (columnsVisible) {

				FileLabel sizeLabel = null;

				FileLabel dateLabel = null;

				// size column
				if (isDir == 0) {

					sizeLabel = new FileLabel("   " + size + "   ");

				} else {

					sizeLabel = new FileLabel("   ");

				}

				sizeLabel.setFileEntry(false);

				sizeLabel.setHorizontalAlignment(SwingConstants.RIGHT);

				sizeLabel.setBackground(getBackground());

				sizeLabel.setForeground(getForeground());

				sizeLabel.setBorder(new EmptyBorder(0, 5, 0, 5));

				// date column
				dateLabel = new FileLabel(date);

				dateLabel.setFileEntry(false);

				dateLabel.setBackground(getBackground());

				dateLabel.setForeground(getForeground());

				dateLabel.setBorder(new EmptyBorder(0, 5, 0, 5));

				sizeCells.addElement(sizeLabel);

				dateCells.addElement(dateLabel);

			}

		}

		// file labels
		mainList.setListData(labels);

		// Same condition as the build step above, so sizeList and dateList are non-null whenever
		// they are filled here.
		if (columnsVisible && entries.size() != 0) {

			sizeList.setListData(sizeCells);

			dateList.setListData(dateCells);

		}

		// Selection comes after the data is set, because selectDefault reads labels and entries.
		selectDefault();

		repaint();

		// updating scrollbar unit increment
		if (labels.size() != 0) {

			// One scroll step equals one row: the first label's preferred height plus one pixel,
			// e.g. 17 for a 16-pixel label.
			scrollPane.getVerticalScrollBar().setUnitIncrement(((FileLabel) labels.elementAt(0)).getPreferredSize().height + 1);

		}

	}

	/**
	 * Builds a new AWT PopupMenu on each call from the first selected row and the enable flags,
	 * then shows it at the event point. Items only carry action commands; this panel listens to
	 * all of them and forwards the command.
	 */
	public void showPopupMenu(MouseEvent e) {

		int x = e.getX();

		int y = e.getY();

		// getting info on selected files & dir
		// is there more than one selected file?
		boolean moreSelected = (getSelectedNames().size() > 1);

		// A single selection counts as a directory only when its stripped name ends with '/'; a
		// multiple selection never does.
		boolean selectedDir = false;

		if (getSelectedNames().size() == 1) {

			selectedDir = ((String) getSelectedNames().iterator().next()).endsWith("/");

		}

		// indices[0] is read only after the emptiness test, so an empty selection never indexes
		// this array. In local open-with mode the first three rows get no menu without columns,
		// and the first two (header included) get none with columns.
		int[] indices = mainList.getSelectedIndices();

		// no menu for an empty selection or for the topmost local entries
		if (getSelectedNames().isEmpty() || (openWithEnabled && !columnsVisible && localMode &&
				(indices[0] == 0 || indices[0] == 1 || indices[0] == 2))
				|| (openWithEnabled && columnsVisible && localMode && (indices[0] == 0 || indices[0] == 1)))
			;  // don't create the menu

		else {

			// creating popup menu
			remove(popup);

			// The previous popup is removed from the panel before the new one is added, so only
			// one stays attached.
			popup = new PopupMenu(messages.getProperty("POPUP.OPTIONS"));

			add(popup);

			// getting file name
			String entry;

			String name = "";

			// Converts the list row back to an entry index by skipping the header; the raw first
			// token keeps any '|' prefix, but only its ending is tested below.
			if (columnsVisible) {

				entry = entryName(indices[0] - 1);

			} else {

				entry = entryName(indices[0]);

			}

			name = new StringTokenizer(entry, "<").nextToken();

			// The parent entry ('..' plus separator) gets no transfer, chmod, delete, favorites,
			// rename or properties items.
			if (!name.endsWith(".." + separator)) {

				// file download/upload
				if (localMode && transferEnabled) {

					// Local entries offer upload (PUT); remote ones, in the else branch, offer
					// download (GET).
					MenuItem upload = new MenuItem(messages.getProperty("POPUP.UPLOAD"));

					upload.setActionCommand("PUT");

					upload.addActionListener(this);

					popup.add(upload);

					// The 'as' variant appears only for one non-directory entry, and only with
					// saveAsEnabled.
					if (!name.endsWith(separator) && !moreSelected && saveAsEnabled) {

						MenuItem uploadAs = new MenuItem(messages.getProperty("POPUP.UPLOADAS"));

						uploadAs.setActionCommand("PUTAS");

						uploadAs.addActionListener(this);

						popup.add(uploadAs);

					}

				} else if (transferEnabled) {

					MenuItem download = new MenuItem(messages.getProperty("POPUP.DOWNLOAD"));

					download.setActionCommand("GET");

					download.addActionListener(this);

					popup.add(download);

					if (!name.endsWith(separator) && !moreSelected && saveAsEnabled) {

						MenuItem downloadAs = new MenuItem(messages.getProperty("POPUP.DOWNLOADAS"));

						downloadAs.setActionCommand("GETAS");

						downloadAs.addActionListener(this);

						popup.add(downloadAs);

					}

				}

			}

			// Open items appear only for a single file; a single directory gets EXPLORE instead,
			// plus WINDOWSEXPLORE and COMMANDPROMPT in local open-with mode.
			if (!moreSelected) {

				if (!name.endsWith(separator)) {

					if (openEnabled) {

						MenuItem open = new MenuItem(messages.getProperty("POPUP.OPEN"));

						open.setActionCommand(localMode ? "OPEN_LOCAL" : "OPEN_REMOTE");

						open.addActionListener(this);

						popup.add(open);

						if (openWithEnabled) {

							MenuItem openWith = new MenuItem(messages.getProperty("POPUP.OPENWITH"));

							openWith.setActionCommand("OPENWITH");

							openWith.addActionListener(this);

							popup.add(openWith);

						}

					}

				} else {

					MenuItem explore = new MenuItem(messages.getProperty("POPUP.EXPLORE"));

					explore.setActionCommand("EXPLORE");

					explore.addActionListener(this);

					popup.add(explore);

					if (localMode && openWithEnabled) {

						MenuItem windowsExplorer = new MenuItem(messages.getProperty("POPUP.WINDOWSEXPLORER"));

						windowsExplorer.setActionCommand("WINDOWSEXPLORE");

						windowsExplorer.addActionListener(this);

						popup.add(windowsExplorer);

						MenuItem commandPrompt = new MenuItem(messages.getProperty("POPUP.COMMANDPROMPT"));

						commandPrompt.setActionCommand("COMMANDPROMPT");

						commandPrompt.addActionListener(this);

						popup.add(commandPrompt);

					}

				}

			}

			if (!name.endsWith(".." + separator)) {

				// chmod
				if (permissionsEnabled && chmodEnabled) {

					MenuItem chmod = new MenuItem(messages.getProperty("POPUP.CHMOD"));

					chmod.setActionCommand("CHMOD");

					chmod.addActionListener(this);

					popup.add(chmod);

				}

				// delete/favorites/rename
				if (deleteEnabled) {

					MenuItem delete = new MenuItem(messages.getProperty("POPUP.DELETE"));

					delete.setActionCommand(localMode ? "DELETE_LOCAL" : "DELETE_REMOTE");

					delete.addActionListener(this);

					popup.add(delete);

				}

				// Favorites needs exactly one selection whose name ends with '/', as worked out in
				// selectedDir.
				if (!moreSelected && selectedDir && favoritesEnabled) {

					MenuItem addToFavorites = new MenuItem(messages.getProperty("POPUP.ADDTOFAVORITES"));

					addToFavorites.setActionCommand("ADDTOFAV");

					addToFavorites.addActionListener(this);

					popup.add(addToFavorites);

				}

				// enable rename only for a single file
				if (!moreSelected && renameEnabled) {

					MenuItem rename = new MenuItem(messages.getProperty("POPUP.RENAME"));

					rename.setActionCommand(localMode ? "RENAME_LOCAL" : "RENAME_REMOTE");

					rename.addActionListener(this);

					popup.add(rename);

				}

				if (!moreSelected) {

					// properties for a single file
					MenuItem properties = new MenuItem(messages.getProperty("POPUP.PROPERTIES"));

					properties.setActionCommand("PROPERTIES");

					properties.addActionListener(this);

					popup.add(properties);

				}

			}

			// custom file/dir commands (local & remote)
			String cmdStartDir = (localMode ? "CUSTOMLD" : "CUSTOMRD");

			// The prefix letters pick local or remote and directory or file: CUSTOMLD, CUSTOMRD,
			// CUSTOMLF or CUSTOMRF. Example: a file command "zip" in local mode gets the command
			// "CUSTOMLF|zip".
			String cmdStartFile = (localMode ? "CUSTOMLF" : "CUSTOMRF");

			if (!name.endsWith(separator)) {    // adding custom file commands

				for (int i = 0; i < fileCommands.size(); i++) {

					String commandName = fileCommands.elementAt(i).toString();

					MenuItem customItem = new MenuItem(commandName);

					customItem.setActionCommand(cmdStartFile + "|" + commandName);

					customItem.addActionListener(this);

					popup.add(customItem);

				}

			} else {    // adding custom directory commands

				for (int i = 0; i < dirCommands.size(); i++) {

					String commandName = dirCommands.elementAt(i).toString();

					MenuItem customItem = new MenuItem(commandName);

					customItem.setActionCommand(cmdStartDir + "|" + commandName);

					customItem.addActionListener(this);

					popup.add(customItem);

				}

			}

			// AWT treats an item labelled "-" as a separator, the same item Menu.addSeparator
			// inserts.
			popup.add(new MenuItem("-"));

			// select all items
			MenuItem selectAll = new MenuItem(messages.getProperty("POPUP.SELECTALL"));

			selectAll.setActionCommand("SELECTALL");

			selectAll.addActionListener(this);

			popup.add(selectAll);

			// refresh directory
			if (refreshEnabled) {

				MenuItem refresh = new MenuItem(messages.getProperty("POPUP.REFRESH"));

				refresh.setActionCommand((localMode ? "REFRESH_LOCAL" : "REFRESH_REMOTE"));

				refresh.addActionListener(this);

				popup.add(refresh);

			}

			if (dirInfoEnabled) {

				MenuItem dirInfo = new MenuItem(messages.getProperty("POPUP.DIRINFO"));

				dirInfo.setActionCommand((localMode ? "DIRINFO_LOCAL" : "DIRINFO_REMOTE"));

				dirInfo.addActionListener(this);

				popup.add(dirInfo);

			}

			// create new directory
			if (mkdirEnabled) {

				MenuItem mkdir = new MenuItem(messages.getProperty("POPUP.MAKEDIR"));

				mkdir.setActionCommand((localMode ? "MKDIR_LOCAL" : "MKDIR_REMOTE"));

				mkdir.addActionListener(this);

				popup.add(mkdir);

			}

			// change directory
			if (changeDirEnabled) {

				MenuItem cd = new MenuItem(messages.getProperty("POPUP.CHANGEDIR"));

				cd.setActionCommand("CHANGEDIR");

				cd.addActionListener(this);

				popup.add(cd);

			}

			// column Sorting
			if (sortEnabled) {

				Menu sort = new Menu(messages.getProperty("POPUP.SORTBY"));

				MenuItem sortName = new MenuItem(messages.getProperty("POPUP.SORTNAME"));

				sortName.setActionCommand("NAME");

				sortName.addActionListener(this);

				sort.add(sortName);

				MenuItem sortSize = new MenuItem(messages.getProperty("POPUP.SORTSIZE"));

				sortSize.setActionCommand("SIZE");

				sortSize.addActionListener(this);

				sort.add(sortSize);

				MenuItem sortDate = new MenuItem(messages.getProperty("POPUP.SORTDATE"));

				sortDate.setActionCommand("DATE");

				sortDate.addActionListener(this);

				sort.add(sortDate);

				MenuItem sortExtension = new MenuItem(messages.getProperty("POPUP.SORTEXTENSION"));

				sortExtension.setActionCommand("SORTEXTENSION");

				sortExtension.addActionListener(this);

				sort.add(sortExtension);

				popup.add(sort);

			}

			// show/hide hidden files & directories
			if (!localMode) {

				// Remote mode only: the hidden-files toggle, whose label follows showHiddenNext,
				// and SITE, which depends on chmodEnabled rather than a flag of its own.
				if (hiddenEnabled) {

					if (showHiddenNext) {

						hiddenItem = new MenuItem(messages.getProperty("POPUP.SHOWHIDDEN"));

						hiddenItem.setActionCommand("SHOWHIDDEN");

						hiddenItem.addActionListener(this);

						popup.add(hiddenItem);

					} else {

						hiddenItem = new MenuItem(messages.getProperty("POPUP.HIDEHIDDEN"));

						hiddenItem.setActionCommand("HIDEHIDDEN");

						hiddenItem.addActionListener(this);

						popup.add(hiddenItem);

					}

				}

				// site-specific commands
				if (chmodEnabled) {

					MenuItem site = new MenuItem(messages.getProperty("POPUP.SITE"));

					site.setActionCommand("SITE");

					site.addActionListener(this);

					popup.add(site);

				}

			}

			// showing popup menu
			popup.show(this, x, y);

		}

	}

	/**
	 * Selects every row from the first entry not starting with '?' to the last. Example: with
	 * entries starting "?", "??" and then two plain ones, rows 2 to 3 are selected without columns
	 * and rows 3 to 4 with columns.
	 */
	public void selectFirstFile() {

		int i = 0;

		while (i < entries.size() && entries.elementAt(i).toString().startsWith("?")) {

			i++;

		}

		if (!columnsVisible) {

			mainList.setSelectionInterval(i, entries.size() - 1);

		} else {

			mainList.setSelectionInterval(i + 1, entries.size());

		}

		mainList.repaint();

	}

	/**
	 * Compares against entryName, so name must be the stripped name with any trailing separator,
	 * e.g. "docs/"; only the first match is selected, and the old selection is cleared even when
	 * nothing matches.
	 */
	public void selectByName(String name) {

		clearSelection();

		for (int i = 0; i < entries.size(); i++) {

			if (entryName(i).equals(name)) {

				select(columnsVisible ? i + 1 : i);

				break;

			}

		}

	}

	/**
	 * index is a list row, header included in column mode; the row is selected by its label value
	 * and scrolled into view.
	 */
	public void select(int index) {

		JLabel label = (JLabel) labels.elementAt(index);

		mainList.setSelectedValue(label, true);

	}

	/**
	 * Selects the first row after the leading '?' entries. If every entry is special, the computed
	 * row is one past the end, so it falls back to row 2 in local open-with mode (clamped to the
	 * last row) or to the last row. Example: four special entries without columns give row 4,
	 * which equals the size and becomes 2 or 3.
	 */
	public void selectDefault() {

		if (labels.size() == 0)
			return;

		int selectedIndex = 0;

		int i = 0;

		// skip topmost entries and select the first one
		while (i < entries.size() && entries.elementAt(i).toString()
				.startsWith("?")) {

			i++;

		}

		selectedIndex = (columnsVisible ? i + 1 : i);

		if (selectedIndex == labels.size()) {

			if (localMode && openWithEnabled) {

				selectedIndex = 2;

				if (selectedIndex >= labels.size()) {

					selectedIndex = labels.size() - 1;

				}

			} else {

				selectedIndex--;

			}

		}

		select(selectedIndex);

		((JLabel) labels.elementAt(selectedIndex)).requestFocus();

	}

	/**
	 * p is in screen coordinates and is made relative to this panel before mainList is asked for
	 * the row. Only directories whose names don't start with '..' are selected, and any exception,
	 * such as a row outside the entries, is swallowed.
	 */
	public void selectAtPoint(Point p) {

		try {

			Point location = getLocationOnScreen();

			int x = p.x - location.x;

			int y = p.y - location.y;

			p = new Point(x, y);

			int index = mainList.locationToIndex(p);

			String name = entryName(columnsVisible ? index - 1 : index);

			if (name.endsWith("/") || name.endsWith("\\")) {

				if (!name.startsWith("..")) {

					select(index);

				}

			}

		} catch (Exception e) {

		}

	}

	/**
	 * Returns the name without its '<size<date' tail: the text after the last '|' if there is one,
	 * otherwise the text after the last '?'. Examples: "||docs/<0<D" gives "docs/" and
	 * "?DESKTOP<0<D" gives "DESKTOP"; index is an entry index, not a list row.
	 */
	public String entryName(int index) {

		String name = (new StringTokenizer((String) entries.elementAt(index), "<")).nextToken();

		if (name.indexOf("|") != -1) {  // strip tree prefix

			name = name.substring(name.lastIndexOf("|") + 1, name.length());

		} else if (name.indexOf("?") != -1) {   // special entries

			name = name.substring(name.lastIndexOf("?") + 1, name.length());

		}

		return name;

	}

	/**
	 * Maps the list row to an entry index. In column mode both the header row and no selection
	 * give -1, and row 1 gives 0.
	 */
	public int getSelectedIndex() {

		if (columnsVisible) {

			return Math.max(mainList.getSelectedIndex() - 1, -1);

		} else {

			return mainList.getSelectedIndex();

		}

	}

	/**
	 * Returns the stripped name of each selected row in row order, leaving out the header row in
	 * column mode.
	 */
	public Vector getSelectedNames() {

		int[] indices = mainList.getSelectedIndices();

		Vector names = new Vector();

		for (int i = 0; i < indices.length; i++) {

			if (columnsVisible) {

				if (indices[i] != 0)
					names.addElement(entryName(indices[i] - 1));

			} else {

				names.addElement(entryName(indices[i]));

			}

		}

		return names;

	}

	public void clearSelection() {

		mainList.clearSelection();

	}

	/**
	 * Returns the live Vector, which the next external drop clears and refills.
	 */
	public Vector getDroppedFiles() {

		return droppedFiles;

	}

	/**
	 * In column mode a click on row 0 of a column sorts by it (NAME, SIZE or DATE); otherwise a
	 * double or later click fires the empty command, the same one Enter sends.
	 */
	public void mouseClicked(MouseEvent e) {

		if (e.getSource() == mainList && mainList.locationToIndex(e.getPoint()) == 0 && columnsVisible) {

			fireActionEvent(new ActionEvent(this, e.getID(), "NAME"));

		} else if (e.getSource() == sizeList && sizeList.locationToIndex(e.getPoint()) == 0 && columnsVisible) {

			fireActionEvent(new ActionEvent(this, e.getID(), "SIZE"));

		} else if (e.getSource() == dateList && dateList.locationToIndex(e.getPoint()) == 0 && columnsVisible) {

			fireActionEvent(new ActionEvent(this, e.getID(), "DATE"));

		} else if (e.getClickCount() >= 2) {

			fireActionEvent(new ActionEvent(this, 0, ""));

		}

	}

	/**
	 * Saves the selection before any drag starts, because dragOver and dragEnter put it back. The
	 * popup test needs the modifiers to equal BUTTON3_MASK exactly, or meta or alt to be down.
	 */
	public void mousePressed(MouseEvent e) {

		if (e.getSource() == mainList) {

			// save last selection
			this.selectedIndices = mainList.getSelectedIndices();

			// popup on mouse down
			if (popupOnDrag && (e.getModifiers() == e.BUTTON3_MASK || (e.isMetaDown()) || (e.isAltDown()))) {

				// A press on an unselected row selects it first, so the menu describes the row
				// that was clicked.
				if (!mainList.isSelectedIndex(mainList.locationToIndex(e.getPoint()))) {

					select(mainList.locationToIndex(e.getPoint()));

				}

				// Deferred to the event queue, so the menu is built after the list has handled
				// this press.
				SwingUtilities.invokeLater(new Runnable() {

					@Override
					public void run() {

						showPopupMenu(e);

					}

				});

			} else {

				// Without popup handling, a press reports the selection through an item event.
				fireItemEvent(new ItemEvent(this, getSelectedIndex(), this, ItemEvent.SELECTED));

			}

		}

	}

	public void mouseReleased(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	/**
	 * The lists get this listener only from column-mode setEntries, so the headers exist here.
	 * Hovering a header row turns that header blue with a hand cursor and the others black, and
	 * every move is then forwarded in screen coordinates.
	 */
	public void mouseMoved(MouseEvent e) {

		if (e.getSource() == mainList) {

			if (mainList.locationToIndex(e.getPoint()) == 0) {

				setCursor(new Cursor(Cursor.HAND_CURSOR));

				nameHeader.setForeground(Color.blue);

				sizeHeader.setForeground(Color.black);

				dateHeader.setForeground(Color.black);

				repaint();

			} else {

				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				nameHeader.setForeground(Color.black);

				sizeHeader.setForeground(Color.black);

				dateHeader.setForeground(Color.black);

				repaint();

			}

		} else if (e.getSource() == sizeList) {

			if (mainList.locationToIndex(e.getPoint()) == 0) {

				setCursor(new Cursor(Cursor.HAND_CURSOR));

				sizeHeader.setForeground(Color.blue);

				nameHeader.setForeground(Color.black);

				dateHeader.setForeground(Color.black);

				repaint();

			} else {

				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				sizeHeader.setForeground(Color.black);

				nameHeader.setForeground(Color.black);

				dateHeader.setForeground(Color.black);

				repaint();

			}

		} else if (e.getSource() == dateList) {

			if (dateList.locationToIndex(e.getPoint()) == 0) {

				setCursor(new Cursor(Cursor.HAND_CURSOR));

				dateHeader.setForeground(Color.blue);

				nameHeader.setForeground(Color.black);

				sizeHeader.setForeground(Color.black);

				repaint();

			} else {

				setCursor(new Cursor(Cursor.DEFAULT_CURSOR));

				dateHeader.setForeground(Color.black);

				nameHeader.setForeground(Color.black);

				sizeHeader.setForeground(Color.black);

				repaint();

			}

		}

		fireMouseMoved(new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), toScreenPoint(e).x, toScreenPoint(e).y, e.getClickCount(), e.isPopupTrigger()));

	}

	/**
	 * Drags with the popup buttons are ignored; other drags set dragging and are forwarded in
	 * screen coordinates.
	 */
	public void mouseDragged(MouseEvent e) {

		if (e.getModifiers() == e.BUTTON3_MASK || (e.isMetaDown()) || (e.isAltDown())) {

		} else {

			dragging = true;

			fireMouseDragged(new MouseEvent(this, e.getID(), e.getWhen(), e.getModifiers(), toScreenPoint(e).x, toScreenPoint(e).y, e.getClickCount(), e.isPopupTrigger()));

		}

	}

	protected void fireMouseDragged(MouseEvent e) {

		if (mouseMotionListener != null) {

			mouseMotionListener.mouseDragged(e);

		}

	}

	protected void fireMouseMoved(MouseEvent e) {

		if (mouseMotionListener != null) {

			mouseMotionListener.mouseMoved(e);

		}

	}

	/**
	 * Adds the source component's screen position to the event point; if the source isn't showing,
	 * getLocationOnScreen throws and the point comes back unchanged.
	 */
	Point toScreenPoint(MouseEvent e) {

		Point point = e.getPoint();

		Point location = new Point(0, 0);

		try {

			location = ((Component) e.getSource()).getLocationOnScreen();

		} catch (Exception exc) {
		}

		return new Point(point.x + location.x, point.y + location.y);

	}

	/**
	 * Takes effect on the next setEntries call, which builds or leaves out the columns.
	 */
	public void setColumnsVisible(boolean columnsVisible) {

		this.columnsVisible = columnsVisible;

	}

	public boolean isColumnsVisible() {

		return this.columnsVisible;

	}

	// flag accessors
	public boolean isChmodEnabled() {

		return this.chmodEnabled;

	}

	public void setChmodEnabled(boolean chmodEnabled) {

		this.chmodEnabled = chmodEnabled;

	}

	public boolean isDeleteEnabled() {

		return deleteEnabled;

	}

	public void setDeleteEnabled(boolean deleteEnabled) {

		this.deleteEnabled = deleteEnabled;

	}

	public boolean isRenameEnabled() {

		return renameEnabled;

	}

	public void setRenameEnabled(boolean renameEnabled) {

		this.renameEnabled = renameEnabled;

	}

	public boolean isTransferEnabled() {

		return transferEnabled;

	}

	public void setTransferEnabled(boolean transferEnabled) {

		this.transferEnabled = transferEnabled;

	}

	public void setOpenEnabled(boolean openEnabled) {

		this.openEnabled = openEnabled;

	}

	public boolean isOpenEnabled() {

		return openEnabled;

	}

	/**
	 * Type-ahead: a letter key selects the next entry whose stripped name starts with that
	 * character, ignoring case. The search runs after the current entry and then wraps from the
	 * top. Example: with entry 3 selected, entries 4 onward are tried, then 0 to 4.
	 */
	public void keyPressed(KeyEvent event) {

		if (event.getKeyCode() >= KeyEvent.VK_A && event.getKeyCode() <= 122) { // selecting a file by its start characters

			char[] ch = new char[]{Character.toLowerCase(event.getKeyChar())};

			String typedText = new String(ch);

			// start searching from one after the current selected index
			int startIndex = getSelectedIndex() + 1;

			boolean selected = false;

			// size becomes the entry count, since labels holds one extra header label in column
			// mode.
			int size = labels.size();

			// if columns are visible, the maxSize moves 1 upwards
			if (columnsVisible)
				size--;

			for (int i = startIndex; i < size; i++) {

				String fileName = entryName(i);

				if (fileName.toLowerCase().startsWith(typedText)) {

					select(columnsVisible ? i + 1 : i);

					selected = true;

					break;

				}

			}

			if (!selected) {

				for (int i = 0; i <= startIndex && i < size; i++) {

					String fileName = entryName(i);

					if (fileName.toLowerCase().startsWith(typedText)) {

						select(columnsVisible ? i + 1 : i);

						selected = true;

						break;

					}

				}

			}

		}

	}

	/**
	 * Delete and Backspace fire DELETE only when both keyDeleteEnabled and deleteEnabled are set;
	 * Enter fires the same empty command a double click sends.
	 */
	public void keyReleased(KeyEvent event) {

		if ((event.getKeyCode() == KeyEvent.VK_DELETE || event.getKeyCode() == KeyEvent.VK_BACK_SPACE)
				&& keyDeleteEnabled && deleteEnabled) {

			fireActionEvent(new ActionEvent(this, 0, "DELETE"));

		} else if (event.getKeyCode() == KeyEvent.VK_ENTER) {

			fireActionEvent(new ActionEvent(this, 0, ""));

		}

	}

	public void keyTyped(KeyEvent event) {

	}

	/**
	 * Every drop target here shares these handlers; with drag disabled the drag is refused on
	 * entry.
	 */
	public void dragEnter(DropTargetDragEvent event) {

		if (!dragEnabled) {

			event.rejectDrag();

			return;

		}

		event.acceptDrag(DnDConstants.ACTION_COPY);

	}

	public void dragExit(DropTargetEvent event) {

	}

	/**
	 * Puts back the selection saved in mousePressed on every move, so passing over rows during a
	 * drag doesn't change what is selected.
	 */
	public void dragOver(DropTargetDragEvent event) {

		if (!dragEnabled) {

			return;

		}

		// restore the last selection
		mainList.setSelectedIndices(this.selectedIndices);

	}

	/**
	 * A string payload is taken as an internal drag: only the drop point is kept, and DND is
	 * fired. A file list is an external drop whose paths fill droppedFiles before DNDEXTERNAL
	 * fires. Any other flavor or any exception rejects the drop.
	 */
	public void drop(DropTargetDropEvent event) {

		if (!dragEnabled) {

			event.rejectDrop();

			return;

		}

		try {

			Transferable tr = event.getTransferable();

			if (tr.isDataFlavorSupported(DataFlavor.stringFlavor)) {

				event.acceptDrop(DnDConstants.ACTION_MOVE);

				setDropLocation(event.getLocation());

				// The drop is completed before the event fires, so the listener runs after the
				// transfer has finished.
				event.getDropTargetContext().dropComplete(true);

				fireActionEvent(new ActionEvent(this, 0, "DND"));

			} else if (tr.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {

				event.acceptDrop(DnDConstants.ACTION_MOVE | DnDConstants.ACTION_COPY);

				List list = (List) tr.getTransferData(DataFlavor.javaFileListFlavor);

				Iterator iterator = list.iterator();

				// Cleared before filling, so getDroppedFiles returns only the latest external
				// drop.
				droppedFiles.clear();

				while (iterator.hasNext()) {

					File f = (File) iterator.next();
					System.out.println(f.toString());

					droppedFiles.addElement(f.toString());

				}

				event.getDropTargetContext().dropComplete(true);

				fireActionEvent(new ActionEvent(this, 0, "DNDEXTERNAL"));

			} else {

				System.out.println("not supported");

				event.rejectDrop();

			}

		} catch (IOException io) {

			io.printStackTrace();

			System.err.println("Exception" + io.getMessage());

			event.rejectDrop();

		} catch (UnsupportedFlavorException ufe) {

			ufe.printStackTrace();

			System.err.println("Exception" + ufe.getMessage());

			event.rejectDrop();

		} catch (Exception e) {

			e.printStackTrace();

			System.err.println("Exception" + e.getMessage());

			event.rejectDrop();

		}

	}

	public void dropActionChanged(DropTargetDragEvent event) {

	}

	// drag gesture listener methods
	public void dragGestureRecognized(DragGestureEvent event) {

		if (!dragEnabled)
			return;

		// getSelectedValue returns the lowest selected row, so only that row's string form
		// travels, as a StringSelection that drop then reads as an internal drag.
		Object selected = mainList.getSelectedValue();

		if (selected != null) {

			StringSelection transferable = new StringSelection(selected.toString());

			dragSource.startDrag(event, DragSource.DefaultMoveDrop, transferable, this);

		} else {

			System.out.println("nothing was selected");

		}

	}

	// drag source listener methods
	public void dropActionChanged(DragSourceDragEvent event) {
	}

	public void dragDropEnd(DragSourceDropEvent event) {

	}

	/**
	 * Marks the drag as running, records the location of the label at the first saved row, and
	 * restores the saved selection, which the list may have changed.
	 */
	public void dragEnter(DragSourceDragEvent event) {

		if (!dragEnabled)
			return;

		setDragging(true);

		setDragLocation(((FileLabel) labels.elementAt(this.selectedIndices[0])).getLocation());

		// restore the last selection
		mainList.setSelectedIndices(this.selectedIndices);

	}

	public void dragExit(DragSourceEvent event) {

	}

	public void dragOver(DragSourceDragEvent event) {

	}

	public void setPermissionsEnabled(boolean permissionsEnabled) {

		this.permissionsEnabled = permissionsEnabled;

	}

	public boolean isPermissionsEnabled() {

		return this.permissionsEnabled;

	}

	public void setKeyDeleteEnabled(boolean keyDeleteEnabled) {

		this.keyDeleteEnabled = keyDeleteEnabled;

	}

	public boolean isKeyDeleteEnabled() {

		return this.keyDeleteEnabled;

	}

	/**
	 * Read when entries are built and when menus open, so set it before setEntries.
	 */
	public void setLocalMode(boolean localMode) {

		this.localMode = localMode;

	}

	public boolean isLocalMode() {

		return this.localMode;

	}

	public void setOpenWithEnabled(boolean openWithEnabled) {

		this.openWithEnabled = openWithEnabled;

	}

	public boolean isOpenWithEnabled() {

		return this.openWithEnabled;

	}

	public void setPopupOnDrag(boolean popupOnDrag) {

		this.popupOnDrag = popupOnDrag;

	}

	public boolean isPopupOnDrag() {

		return this.popupOnDrag;

	}

	/**
	 * Counts characters up to and including the last '|', which gives the row indent; e.g.
	 * "||a|b.txt" gives 4, and a name without '|' gives 0.
	 */
	int prefixLength(String name) {

		if (name.indexOf("|") == -1)
			return 0;

		else
			return name.substring(0, name.lastIndexOf("|") + 1).length();

	}

	public void setDropLocation(Point loc) {

		this.dropLocation = loc;

	}

	public void setDragLocation(Point loc) {

		this.dragLocation = loc;

	}

	public Point getDropLocation() {

		return this.dropLocation;

	}

	public Point getDragLocation() {

		return this.dragLocation;

	}

	/**
	 * Converts a byte-count string to whole kilobytes by integer division, raises a result of 0 to
	 * 1, and groups digits by the default locale. Example: "512" gives "1 KB" and "2048" gives "2
	 * KB"; a non-numeric string throws NumberFormatException.
	 */
	public String formatSize(String size) {

		long fileSize = Long.parseLong(size) / 1024;

		if (fileSize == 0) {

			fileSize = 1;

		}

		return new DecimalFormat().format(fileSize) + " KB";

	}

	public void setRootLabel(String rootLabel) {

		this.rootLabel = rootLabel;

	}

	public String getRootLabel() {

		return this.rootLabel;

	}

	/**
	 * Returns an empty array whatever is selected; selected names come from getSelectedNames.
	 */
	public Object[] getSelectedObjects() {

		Object[] objects = {};

		return objects;

	}

	/**
	 * Must be set before setEntries or showPopupMenu, which read header, label and menu captions
	 * from it.
	 */
	public void setMessages(Properties messages) {

		this.messages = messages;

	}

	public Properties getMessages() {

		return this.messages;

	}

	/**
	 * Checked by each drag and drop handler; the recognizer and the drop targets stay registered
	 * either way.
	 */
	public void setDragEnabled(boolean dragEnabled) {

		this.dragEnabled = dragEnabled;

	}

	public void setDragging(boolean dragging) {

		this.dragging = dragging;

	}

	public boolean isDragging() {

		return this.dragging;

	}

	public void setRepaintEnabled(boolean repaintEnabled) {

		this.repaintEnabled = repaintEnabled;

	}

	public boolean isChangeDirEnabled() {

		return this.changeDirEnabled;

	}

	public void setChangeDirEnabled(boolean changeDirEnabled) {

		this.changeDirEnabled = changeDirEnabled;

	}

	public void setDirInfoEnabled(boolean dirInfoEnabled) {

		this.dirInfoEnabled = dirInfoEnabled;

	}

	public boolean isDirInfoEnabled() {

		return this.dirInfoEnabled;

	}

	public boolean isDragEnabled() {

		return this.dragEnabled;

	}

	// mkdir methods
	public void setMkdirEnabled(boolean mkdirEnabled) {

		this.mkdirEnabled = mkdirEnabled;

	}

	public boolean isMkdirEnabled() {

		return this.mkdirEnabled;

	}

	public boolean isRefreshEnabled() {

		return this.refreshEnabled;

	}

	public void setRefreshEnabled(boolean refreshEnabled) {

		this.refreshEnabled = refreshEnabled;

	}

	public void setSortEnabled(boolean sortEnabled) {

		this.sortEnabled = sortEnabled;

	}

	public boolean isSortEnabled() {

		return this.sortEnabled;

	}

	public void setFavoritesEnabled(boolean favoritesEnabled) {

		this.favoritesEnabled = favoritesEnabled;

	}

	public void setSaveAsEnabled(boolean saveAsEnabled) {

		this.saveAsEnabled = saveAsEnabled;

	}

	public void setHiddenEnabled(boolean hiddenEnabled) {

		this.hiddenEnabled = hiddenEnabled;

	}

}
