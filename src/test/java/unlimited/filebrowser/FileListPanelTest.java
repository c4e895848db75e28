/*
 * Drives the Swing FileListPanel in a real frame, with java.awt.Robot moving the mouse and
 * pressing keys. The tests check entry texts and icons, columns, selection, key and popup
 * commands, and drag and drop. show builds the panel on the event thread with texts, icons and a
 * scroll pane, and records every action command in commands. Each test calls show first, and close
 * disposes the frame afterwards. row turns a list index into a screen point. click, key and drag
 * each wait for the event queue to go idle before a test reads the panel's state.
 */
package unlimited.filebrowser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Image;
import java.awt.Point;
import java.awt.Robot;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragSource;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Test;

import unlimited.filebrowser.util.ShellIcons;

/**
 * The Swing file list's jobs in a shown window, worked with a real mouse and keyboard (java.awt.Robot).
 */
public class FileListPanelTest {

	/**
	 * Built on the event thread in show and read by the tests from their own thread.
	 */
	FileListPanel panel;

	JFrame frame;

	Robot robot;

	/**
	 * A blank 16 by 16 image, used as both the text and the data icon.
	 */
	Image icon = new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB);

	/**
	 * Synchronized because the listener adds on the event thread while the test reads on its own.
	 */
	List<String> commands = Collections.synchronizedList(new ArrayList<String>());

	/**
	 * Set by the messages below on any lookup made off the event thread;
	 * mouseOpensAndPopupItemsFireCommands asserts it stays false.
	 */
	volatile boolean readOffEventThread = false;

	void show(boolean columns, boolean local, String... entries) throws Exception {

		robot = new Robot();

		// A 20 ms pause after each robot event lets the toolkit deliver it.
		robot.setAutoDelay(20);

		// the panel reads its texts on the event thread only
		Properties messages = new Properties() {

			@Override
			public String getProperty(String key) {

				// With |= one lookup off the event thread keeps the flag true for the rest of the
				// test.
				readOffEventThread |= !SwingUtilities.isEventDispatchThread();

				return super.getProperty(key);

			}

		};

		messages.load(getClass().getResourceAsStream("/messages.properties"));

		SwingUtilities.invokeAndWait(() -> {

			panel = new FileListPanel();

			panel.setMessages(messages);

			panel.setSeparator("/");

			panel.setColumnsVisible(columns);

			panel.setLocalMode(local);

			// The "?/" entry shows this label in remote mode; local mode uses the system's name
			// for "/".
			panel.setRootLabel("Server");

			panel.setTextIcon(icon);

			panel.setDataIcon(icon);

			JScrollPane scrollPane = new JScrollPane(panel);

			panel.setScrollPane(scrollPane);

			panel.addActionListener(e -> commands.add(e.getActionCommand()));

			panel.addItemListener(e -> { });

			frame = new JFrame();

			frame.add(scrollPane);

			frame.setBounds(50, 50, 500, 300);

			frame.setVisible(true);

			// Entries are set last, once the frame is visible.
			panel.setEntries(new Vector<String>(Arrays.asList(entries)));

		});

		robot.waitForIdle();

		// Extra time for the window to appear and paint before the robot clicks on it.
		robot.delay(300);

	}

	@After
	public void close() throws Exception {

		SwingUtilities.invokeAndWait(() -> frame.dispose());

	}

	/**
	 * indexToLocation gives a cell's top-left corner, so the 10,8 offset lands inside the row;
	 * with columns shown, index 0 is the header.
	 */
	Point row(int label) throws Exception {

		Point[] p = new Point[1];

		SwingUtilities.invokeAndWait(() -> {

			Point at = panel.mainList.indexToLocation(label);

			SwingUtilities.convertPointToScreen(at, panel.mainList);

			p[0] = new Point(at.x + 10, at.y + 8);

		});

		return p[0];

	}

	void key(int code) {

		robot.keyPress(code);

		robot.keyRelease(code);

		robot.waitForIdle();

	}

	String text(JList list, int index) {

		return ((FileLabel) list.getModel().getElementAt(index)).getText();

	}

	/**
	 * With count 2 the presses come 20 ms apart, which makes a double click.
	 */
	void click(Point p, int button, int count) {

		robot.mouseMove(p.x, p.y);

		for (int i = 0; i < count; i++) {

			robot.mousePress(button);

			robot.mouseRelease(button);

		}

		robot.waitForIdle();

	}

	void drag(Point from, Point to) {

		robot.mouseMove(from.x, from.y);

		robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);

		// Twenty steps of motion let the drag gesture be recognised; step 10, for example, is
		// halfway.
		for (int i = 1; i <= 20; i++)
			robot.mouseMove(from.x + (to.x - from.x) * i / 20, from.y + (to.y - from.y) * i / 20);

		// The pause before release lets the drop target see the pointer over it.
		robot.delay(300);

		robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);

		robot.waitForIdle();

		robot.delay(300);

	}

	/**
	 * One entry of each kind the panel knows, in the order expected below; the marks do not show
	 * in the labels, so "notes*" shows as "notes" and "??|C:" as "C:".
	 */
	static final String[] SPECIAL_ENTRIES = { "?DESKTOP<0<d", "?HOME<0<d", "?MYDOCS<0<d", "?NETHOOD<0<d", "?/<0<d", "??|C:<0<d",
			"???pub/<0<d", "|docs/<0<d", "a.txt<10<d", "notes*<5<d", "data%d<5<d" };

	@Test
	public void showsEachKindOfEntryLocalAndRemote() throws Exception {

		for (boolean local : new boolean[] { false, true }) {

			show(false, local, SPECIAL_ENTRIES);

			String root = (local ? ShellIcons.getDisplayName(new File("/")) : "Server");

			// "?HOME" shows the user's name.
			List<String> expected = Arrays.asList("Desktop", System.getProperty("user.name"), "My Documents", "Network", root,
					"C:", "pub", "docs", "a.txt", "notes", "data");

			for (int i = 0; i < expected.size(); i++) {

				FileLabel label = (FileLabel) panel.labels.elementAt(i);

				assertEquals(expected.get(i), label.getText());

				// local entries that don't exist on this machine have no system icon
				assertTrue(label.getText(), local || label.getIcon() != null);

			}

			// The "|" mark indents "docs" deeper than "a.txt"; FileLabel.setIndent puts indent
			// times 8 pixels in the left border.
			assertTrue(((FileLabel) panel.labels.elementAt(7)).getInsets().left > ((FileLabel) panel.labels.elementAt(8)).getInsets().left);

			close();

		}

	}

	@Test
	public void columnsShowHeadersSizesAndDatesAndSort() throws Exception {

		// With columns on, row 0 of each of the three lists is a header.
		show(true, false, "docs/<0<2026-01-01", "a.txt<2048<2026-02-02");

		assertEquals(Arrays.asList("Name", "docs", "a.txt"), Arrays.asList(text(panel.mainList, 0), text(panel.mainList, 1), text(panel.mainList, 2)));

		// A folder's size is three spaces; a file's size is padded with three spaces on each side.
		assertEquals(Arrays.asList("Size", "   ", "   2048   "), Arrays.asList(text(panel.sizeList, 0), text(panel.sizeList, 1), text(panel.sizeList, 2)));

		assertEquals(Arrays.asList("Date", "2026-01-01", "2026-02-02"), Arrays.asList(text(panel.dateList, 0), text(panel.dateList, 1), text(panel.dateList, 2)));

		for (JList list : new JList[] { panel.mainList, panel.sizeList, panel.dateList }) {

			Point header = list.getLocationOnScreen();

			click(new Point(header.x + 5, header.y + 5), InputEvent.BUTTON1_DOWN_MASK, 1);

		}

		assertEquals(Arrays.asList("NAME", "SIZE", "DATE"), commands);

		// 2048 bytes format as 2 KB in the default locale's number format.
		assertEquals(new DecimalFormat().format(2) + " KB", panel.formatSize("2048"));

	}

	@Test
	public void selectsInBothModes() throws Exception {

		for (boolean columns : new boolean[] { false, true }) {

			// Rows of mainList are shifted by one when the header row is shown.
			int header = (columns ? 1 : 0);

			show(columns, false, "?/<0<d", "docs/<0<d", "a.txt<1<d", "b.txt<2<d");

			// After a listing, the first entry after the root ("docs/") is selected.
			assertEquals(1, panel.getSelectedIndex());

			assertEquals(Arrays.asList("docs/"), panel.getSelectedNames());

			panel.selectByName("b.txt");

			assertEquals(Arrays.asList("b.txt"), panel.getSelectedNames());

			panel.selectByName("missing");

			assertEquals(0, panel.selectedCount());

			// select takes a row and getSelectedIndex gives the entry: row 3 with a header, or row
			// 2 without, is entry 2 in both modes.
			panel.select(2 + header);

			assertEquals(2, panel.getSelectedIndex());

			panel.selectFirstFile();

			assertEquals(Arrays.asList("docs/", "a.txt", "b.txt"), panel.getSelectedNames());

			panel.clearSelection();

			assertEquals(-1, panel.getSelectedIndex());

			// A click point on a file row selects nothing; on a folder row it selects the folder.
			panel.selectAtPoint(row(2 + header));

			assertEquals(0, panel.selectedCount());

			panel.selectAtPoint(row(1 + header));

			assertEquals(Arrays.asList("docs/"), panel.getSelectedNames());

			close();

		}

	}

	@Test
	public void keysSelectByLetterOpenAndDelete() throws Exception {

		show(true, false, "docs/<0<d", "a.txt<1<d", "b.txt<2<d", "b2.txt<3<d", "upload.log<4<d", "zz.txt<5<d");

		// The click gives the list keyboard focus.
		click(row(2), InputEvent.BUTTON1_DOWN_MASK, 1);

		// the JList's own type-ahead moves nothing
		key(KeyEvent.VK_U);

		assertEquals(Arrays.asList("upload.log"), panel.getSelectedNames());

		panel.clearSelection();

		key(KeyEvent.VK_A);

		assertEquals(Arrays.asList("a.txt"), panel.getSelectedNames());

		// Each further press of B moves to the next name with that letter, wrapping: b.txt, then
		// b2.txt, then back to b.txt.
		key(KeyEvent.VK_B);

		assertEquals(Arrays.asList("b.txt"), panel.getSelectedNames());

		key(KeyEvent.VK_B);

		assertEquals(Arrays.asList("b2.txt"), panel.getSelectedNames());

		key(KeyEvent.VK_B);

		assertEquals(Arrays.asList("b.txt"), panel.getSelectedNames());

		// wrapping round reaches the first entry
		key(KeyEvent.VK_D);

		assertEquals(Arrays.asList("docs/"), panel.getSelectedNames());

		// Enter fires ""; the first Delete fires nothing until setKeyDeleteEnabled(true), then
		// Delete and Backspace each fire DELETE, and after setDeleteEnabled(false) Delete is
		// ignored.
		key(KeyEvent.VK_ENTER);

		key(KeyEvent.VK_DELETE);

		panel.setKeyDeleteEnabled(true);

		key(KeyEvent.VK_DELETE);

		key(KeyEvent.VK_BACK_SPACE);

		panel.setDeleteEnabled(false);

		key(KeyEvent.VK_DELETE);

		assertEquals(Arrays.asList("", "DELETE", "DELETE"), commands);

	}

	/**
	 * Right click opens the popup; item + 1 Down presses reach that item, since the first Down
	 * highlights item 0, and Space runs it.
	 */
	void chooseFromPopup(Point p, int item) {

		click(p, InputEvent.BUTTON3_DOWN_MASK, 1);

		robot.delay(500);

		for (int i = 0; i <= item; i++)
			key(KeyEvent.VK_DOWN);

		key(KeyEvent.VK_SPACE);

		robot.delay(200);

	}

	@Test
	public void mouseOpensAndPopupItemsFireCommands() throws Exception {

		show(false, false, "docs/<0<d", "a.txt<10<d");

		// The double click on "docs" fires the empty command.
		click(row(0), InputEvent.BUTTON1_DOWN_MASK, 2);

		panel.setPopupOnDrag(true);

		// The custom command is appended to the file popup and fires as "CUSTOMRF|zip".
		panel.addFileCommand("zip");

		chooseFromPopup(row(1), 0);

		// GET, GETAS, OPEN_REMOTE, DELETE_REMOTE, RENAME_REMOTE, PROPERTIES, then the custom command
		chooseFromPopup(row(1), 6);

		// In local mode the first popup item is PUT instead of GET.
		panel.setLocalMode(true);

		chooseFromPopup(row(1), 0);

		assertEquals(Arrays.asList("", "GET", "CUSTOMRF|zip", "PUT"), commands);

		assertFalse(readOffEventThread);

	}

	@Test
	public void dragsAndDropsRowsAndFiles() throws Exception {

		String[] entries = { "docs/<0<d", "a.txt<10<d", "b.txt<20<d" };

		show(true, false, entries);

		// refreshing the listing twice
		for (int i = 0; i < 2; i++)
			SwingUtilities.invokeAndWait(() -> panel.setEntries(new Vector<String>(Arrays.asList(entries))));

		List<MouseEvent> moves = Collections.synchronizedList(new ArrayList<MouseEvent>());

		panel.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {

				moves.add(e);

			}

		});

		robot.mouseMove(row(2).x, row(2).y);

		robot.waitForIdle();

		// The last forwarded move carries the same point that row computed.
		assertEquals(row(2), moves.get(moves.size() - 1).getPoint());

		moves.clear();

		robot.mouseMove(row(3).x, row(3).y);

		robot.waitForIdle();

		assertEquals(1, moves.size());

		// Dragging a.txt onto b.txt fires DND, and the drop location maps back to row 3.
		drag(row(2), row(3));

		assertEquals(Arrays.asList("DND"), commands);

		assertEquals(3, panel.mainList.locationToIndex(panel.getDropLocation()));

		// a file manager's drag: a component offering a file list
		JLabel source = new JLabel("files");

		List<File> files = Arrays.asList(new File("/tmp/one.txt"), new File("/tmp/two.txt"));

		SwingUtilities.invokeAndWait(() -> {

			frame.add(source, java.awt.BorderLayout.NORTH);

			frame.validate();

			// The label starts a copy drag whose only flavor is a Java file list, as a file
			// manager offers.
			DragSource.getDefaultDragSource().createDefaultDragGestureRecognizer(source, DnDConstants.ACTION_COPY, e -> e.startDrag(null, new Transferable() {

				public DataFlavor[] getTransferDataFlavors() {

					return new DataFlavor[] { DataFlavor.javaFileListFlavor };

				}

				public boolean isDataFlavorSupported(DataFlavor flavor) {

					return DataFlavor.javaFileListFlavor.equals(flavor);

				}

				public Object getTransferData(DataFlavor flavor) {

					return files;

				}

			}));

		});

		robot.waitForIdle();

		Point start = source.getLocationOnScreen();

		// Dropping the files on a row fires DNDEXTERNAL, and getDroppedFiles returns their paths.
		drag(new Point(start.x + 10, start.y + 5), row(2));

		assertEquals(Arrays.asList("DND", "DNDEXTERNAL"), commands);

		assertEquals(Arrays.asList("/tmp/one.txt", "/tmp/two.txt"), panel.getDroppedFiles());

	}

}
