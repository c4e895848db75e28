/*
 * Drives the AWT component-per-entry FileListPanel in a real Frame with java.awt.Robot. The tests
 * cover stacked entry layout, hidden entries, headers and image previews, selection by mouse, keys
 * and calls, key commands, popup and header commands, and dragging. show builds the panel on the
 * event thread with texts, shell icons and an AWT ScrollPane, records each action command in
 * commands, and waits for the window to settle; close disposes the frame after each test. at turns
 * an entry into a screen point, which click and handleClickAt use.
 */
package unlimited.filelist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Frame;
import java.awt.Image;
import java.awt.Label;
import java.awt.Point;
import java.awt.Robot;
import java.awt.ScrollPane;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Random;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import unlimited.filebrowser.util.ShellIcons;

/**
 * The component-per-entry file list's jobs in a shown window, worked with a
 * real mouse and keyboard (java.awt.Robot).
 */
public class FileListPanelTest {

    /**
     * JUnit creates this folder before each test and deletes it afterwards; the preview images are
     * written into it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    FileListPanel panel;
    Frame frame;
    Robot robot;
    /**
     * Synchronized because commands arrive on the event thread and are read on the test thread.
     */
    List<String> commands = Collections.synchronizedList( new ArrayList<String>() );

    void show( boolean header, String... entries ) throws Exception {
	robot = new Robot();
	robot.setAutoDelay( 20 );
	Properties labels = new Properties();
	labels.load( getClass().getResourceAsStream( "/messages.properties" ) );
	SwingUtilities.invokeAndWait( () -> {
	    panel = new FileListPanel();
	    panel.setLabels( labels );
	    panel.setSeparator( "/" );
	    // Header mode adds the name, size and date header labels.
	    panel.setHeaderMode( header );
	    panel.setRootLabel( "Server" );
	    panel.setDirIcon( ShellIcons.getFolderIcon() );
	    panel.setDesktopIcon( ShellIcons.getDesktopIcon() );
	    panel.setHomeIcon( ShellIcons.getHomeIcon() );
	    panel.setDocumentsIcon( ShellIcons.getMyDocsIcon() );
	    panel.setNetworkIcon( ShellIcons.getNetHoodIcon() );
	    panel.setFolderIcon( ShellIcons.getRootIcon() );
	    panel.setDriveIcon( ShellIcons.getDriveIcon( new File( "/" ) ) );
	    panel.setServerIcon( ShellIcons.getRootIcon() );
	    panel.setPreviewIcon( ShellIcons.getFolderIcon() );
	    // The icon lookups throw checked exceptions, which the Runnable cannot declare, so they
	    // are rethrown unchecked and reach the test through invokeAndWait.
	    try {
		panel.setFileIcon( ShellIcons.getIconForName( "a.txt" ) );
		panel.setLinkIcon( ShellIcons.getIconForName( "a.lnk" ) );
		panel.setDataIcon( ShellIcons.getIconForName( "a.dat" ) );
		panel.setImageIcon( ShellIcons.getIconForName( "a.jpg" ) );
		panel.setGifIcon( ShellIcons.getIconForName( "a.gif" ) );
		panel.setBmpIcon( ShellIcons.getIconForName( "a.bmp" ) );
	    } catch( Exception e ) {
		throw new RuntimeException( e );
	    }
	    ScrollPane scrollPane = new ScrollPane();
	    scrollPane.add( panel );
	    panel.setScrollPane( scrollPane );
	    panel.addActionListener( e -> commands.add( e.getActionCommand() ) );
	    panel.addItemListener( e -> { } );
	    frame = new Frame();
	    frame.add( scrollPane );
	    frame.setBounds( 50, 50, 400, 200 );
	    frame.setVisible( true );
	    // Entries are set last, once the frame is visible.
	    panel.setEntries( new Vector<String>( Arrays.asList( entries ) ) );
	} );
	robot.waitForIdle();
	robot.delay( 300 );
    }

    @After
    public void close() throws Exception {
	SwingUtilities.invokeAndWait( () -> frame.dispose() );
    }

    Point at( java.awt.Component c ) throws Exception {
	Point[] p = new Point[1];
	SwingUtilities.invokeAndWait( () -> {
	    Point screen = c.getLocationOnScreen();
	    // 10 pixels in from the left edge and halfway down, so the point is always inside the
	    // entry.
	    p[0] = new Point( screen.x + 10, screen.y + c.getHeight() / 2 );
	} );
	return p[0];
    }

    void click( Point p, int button ) {
	robot.mouseMove( p.x, p.y );
	robot.mousePress( button );
	robot.mouseRelease( button );
	robot.waitForIdle();
    }

    void key( int code ) {
	robot.keyPress( code );
	robot.keyRelease( code );
	robot.waitForIdle();
    }

    /**
     * Reads the text field of each FileEntry in the vector.
     */
    List<String> texts( Vector entries ) {
	List<String> texts = new ArrayList<String>();
	for( Object entry : entries ) {
	    texts.add( ((FileEntry)entry).text );
	}
	return texts;
    }

    @Test
    public void showsStackedEntriesHiddenEntriesAndHeaders() throws Exception {
	show( true, "?DESKTOP<0<d", "?HOME<0<d", "?MYDOCS<0<d", "?NETHOOD<0<d", "?/<0<d",
	      "??C:<0<d", "???srv/<0<d", "docs/<0<d1", "a.txt<10<d2", "link*<1<d", "data%d<5<d" );
	assertEquals( Arrays.asList( "Desktop", "Home", "My Documents", "Network", "Server", "C:", "srv",
				     "docs", "a.txt", "link", "data" ), texts( panel.entryLabels ) );
	for( int i = 0; i < panel.entryLabels.size(); i++ ) {
	    FileEntry entry = panel.getEntry( i );
	    assertNotNull( entry.text, entry.image );
	    if( i > 0 ) {
		// Entries are stacked with a one-pixel gap: one at y 0 with height 20 puts the next at y
		// 21.
		assertEquals( panel.getEntry( i - 1 ).getY() + panel.getEntry( i - 1 ).height + 1, entry.getY() );
	    }
	}
	assertEquals( "Name", panel.nameHeader.getText() );
	// Entry 8 is a.txt, its size padded with three spaces on each side; entry 7, the folder docs,
	// has three spaces.
	assertEquals( "   10   ", texts( panel.sizeLabels ).get( 8 ) );
	assertEquals( "   ", texts( panel.sizeLabels ).get( 7 ) );
	assertEquals( "d2", texts( panel.dateLabels ).get( 8 ) );
	// With all entries off only the root and the folders remain, so a.txt drops out.
	panel.setShowAllEntries( false );
	panel.setEntries( new Vector<String>( Arrays.asList( "?/<0<d", "docs/<0<d", "a.txt<1<d", "b/<0<d" ) ) );
	assertEquals( Arrays.asList( "Server", "docs", "b" ), texts( panel.entryLabels ) );
	// files only: an empty panel
	panel.setEntries( new Vector<String>( Arrays.asList( "a.txt<1<d", "b.txt<2<d" ) ) );
	assertEquals( 0, panel.entryLabels.size() );
	// A listing of files only leaves the panel empty but still visible.
	assertTrue( panel.isVisible() );
    }

    /**
     * The format comes from the text after the first dot; seed 1 makes the noise image the same on
     * every run, and the noise makes its JPEG much larger than a plain one.
     */
    File image( String name, int width, int height, boolean noise ) throws Exception {
	BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_INT_RGB );
	Random random = new Random( 1 );
	for( int x = 0; noise && x < width; x++ ) {
	    for( int y = 0; y < height; y++ ) {
		image.setRGB( x, y, random.nextInt() );
	    }
	}
	File file = new File( folder.getRoot(), name );
	ImageIO.write( image, name.substring( name.indexOf( '.' ) + 1 ), file );
	return file;
    }

    @Test
    public void previewsImagesUnderTheSizeLimit() throws Exception {
	File small = image( "small.jpg", 200, 100, false );
	image( "big.jpg", 300, 300, true );
	image( "pic.gif", 50, 100, false );
	image( "pic.bmp", 40, 40, false );
	String[] entries = { "?/<0<d", "small.jpg<1<d", "big.jpg<1<d", "pic.gif<1<d", "pic.bmp<1<d" };
	show( false );
	SwingUtilities.invokeAndWait( () -> {
	    panel.setBaseDirectory( folder.getRoot().getPath() );
	    // The limit is one byte above small.jpg, so small.jpg is previewed and the larger noisy
	    // big.jpg is not.
	    panel.setPreviewMaxBytes( (int)small.length() + 1 );
	    panel.setEntries( new Vector<String>( Arrays.asList( entries ) ) );
	} );
	Image thumbnail = panel.getEntry( 1 ).image;
	// Proportions kept within 80 by 80: 200x100 scales by min(0.4, 0.8) = 0.4 to 80x40; the 50x100
	// gif scales by 0.8 to height 80; the 40x40 bmp scales by 2 to 80x80.
	assertEquals( 80, thumbnail.getWidth( null ) );
	assertEquals( 40, thumbnail.getHeight( null ) );
	// An image over the limit gets the preview icon and a tooltip instead.
	assertSame( panel.previewIcon, panel.getEntry( 2 ).image );
	assertEquals( "Too big for a preview", panel.getEntry( 2 ).getToolTipText() );
	assertEquals( 80, panel.getEntry( 3 ).image.getHeight( null ) );
	assertEquals( 80, panel.getEntry( 4 ).image.getHeight( null ) );
	SwingUtilities.invokeAndWait( () -> {
	    // With previews off, each image type shows its own icon.
	    panel.setGeneratePreviews( false );
	    panel.setEntries( new Vector<String>( Arrays.asList( entries ) ) );
	} );
	assertSame( panel.imageIcon, panel.getEntry( 1 ).image );
	assertSame( panel.gifIcon, panel.getEntry( 3 ).image );
	assertSame( panel.bmpIcon, panel.getEntry( 4 ).image );
    }

    @Test
    public void selectsByMouseAndKeysAndByCall() throws Exception {
	show( false, "?DESKTOP<0<d", "docs/<0<d", "a.txt<1<d", "b.txt<2<d", "c.txt<3<d" );
	click( at( panel.getEntry( 2 ) ), InputEvent.BUTTON1_DOWN_MASK );
	assertEquals( Arrays.asList( "a.txt" ), panel.getSelectedNames() );
	// Shift-click extends from a.txt to c.txt; Ctrl-click then takes b.txt out of the selection.
	robot.keyPress( KeyEvent.VK_SHIFT );
	click( at( panel.getEntry( 4 ) ), InputEvent.BUTTON1_DOWN_MASK );
	robot.keyRelease( KeyEvent.VK_SHIFT );
	assertEquals( Arrays.asList( "a.txt", "b.txt", "c.txt" ), panel.getSelectedNames() );
	robot.keyPress( KeyEvent.VK_CONTROL );
	click( at( panel.getEntry( 3 ) ), InputEvent.BUTTON1_DOWN_MASK );
	robot.keyRelease( KeyEvent.VK_CONTROL );
	assertEquals( Arrays.asList( "a.txt", "c.txt" ), panel.getSelectedNames() );
	panel.selectAll();
	// The desktop entry at 0 is not counted, so selectAll gives 4.
	assertEquals( 4, panel.getSelectionCount() );
	panel.deselectAll();
	panel.selectByName( "b.txt" );
	// Index 3, because the desktop entry takes index 0.
	assertEquals( 3, panel.getSelectedIndex() );
	panel.deselectAll();
	// Selecting the special entry yields no names, and getFileNames leaves it out.
	panel.select( 0 );
	assertEquals( 0, panel.getSelectedNames().size() );
	assertEquals( Arrays.asList( "docs/", "a.txt", "b.txt", "c.txt" ), panel.getFileNames() );
	panel.deselectAll();
	// A click point on a file clears the selection; one on a folder selects it.
	panel.handleClickAt( at( panel.getEntry( 2 ) ) );
	assertEquals( 0, panel.getSelectionCount() );
	panel.handleClickAt( at( panel.getEntry( 1 ) ) );
	assertEquals( Arrays.asList( "docs/" ), panel.getSelectedNames() );
	panel.deselectAll();
	panel.selectDefault();
	assertEquals( 1, panel.getSelectedIndex() );
	// a listing of folders only: the first entry is the last folder
	SwingUtilities.invokeAndWait( () -> panel.setEntries( new Vector<String>( Arrays.asList( "?/<0<d", "a/<0<d", "b/<0<d" ) ) ) );
	panel.deselectAll();
	panel.selectFirstEntry();
	assertEquals( 2, panel.getSelectedIndex() );
    }

    @Test
    public void keysMoveJumpOpenAndDelete() throws Exception {
	// The root plus 20 files: c1.txt, b15.txt and the rest starting with "a", so each first letter
	// has a known target.
	String[] entries = new String[21];
	entries[0] = "?/<0<d";
	for( int i = 1; i < entries.length; i++ ) {
	    entries[i] = ( i == 15 ? "b" : i == 1 ? "c" : "a" ) + i + ".txt<1<d";
	}
	show( false, entries );
	click( at( panel.getEntry( 1 ) ), InputEvent.BUTTON1_DOWN_MASK );
	for( int i = 0; i < 10; i++ ) {
	    key( KeyEvent.VK_DOWN );
	}
	key( KeyEvent.VK_UP );
	// From entry 1, ten Downs reach 11 and one Up returns to 10, which has to be scrolled into the
	// 200-pixel-high frame.
	assertEquals( 10, panel.getSelectedIndex() );
	assertInView( panel.getEntry( 10 ) );
	// B jumps to b15.txt, the only name starting with B.
	key( KeyEvent.VK_B );
	assertEquals( Arrays.asList( "b15.txt" ), panel.getSelectedNames() );
	// wrapping round to an entry above the view scrolls it into sight
	key( KeyEvent.VK_C );
	assertEquals( Arrays.asList( "c1.txt" ), panel.getSelectedNames() );
	assertInView( panel.getEntry( 1 ) );
	// Enter fires ""; Delete fires only while setDeleteEnabled(true) is set and setDeleteAllowed
	// is not false, giving a single DELETE.
	key( KeyEvent.VK_ENTER );
	key( KeyEvent.VK_DELETE );
	panel.setDeleteEnabled( true );
	key( KeyEvent.VK_DELETE );
	panel.setDeleteAllowed( false );
	key( KeyEvent.VK_DELETE );
	assertEquals( Arrays.asList( "", "DELETE" ), commands );
	// nothing selected, as after a drop on a file
	panel.handleClickAt( at( panel.getEntry( 1 ) ) );
	key( KeyEvent.VK_ENTER );
	key( KeyEvent.VK_DOWN );
	assertEquals( Arrays.asList( "", "DELETE", "" ), commands );
	// Down with nothing selected goes to index 0.
	assertEquals( 0, panel.getSelectedIndex() );
	// the panel itself focused: a key moves the selection once
	SwingUtilities.invokeAndWait( () -> panel.requestFocusInWindow() );
	robot.waitForIdle();
	key( KeyEvent.VK_DOWN );
	// One Down moves from 0 to 1, not twice.
	assertEquals( 1, panel.getSelectedIndex() );
    }

    /**
     * The entry must lie between the scroll position and that position plus the viewport height.
     */
    void assertInView( FileEntry entry ) {
	int top = panel.scrollPane.getScrollPosition().y;
	assertTrue( entry.getY() >= top
		    && entry.getY() + entry.height <= top + panel.scrollPane.getViewportSize().height );
    }

    /**
     * Right click opens the popup; item + 1 Down presses reach that item, and Space runs it.
     */
    void chooseFromPopup( FileEntry entry, int item ) throws Exception {
	click( at( entry ), InputEvent.BUTTON3_DOWN_MASK );
	robot.delay( 500 );
	for( int i = 0; i <= item; i++ ) {
	    key( KeyEvent.VK_DOWN );
	}
	key( KeyEvent.VK_SPACE );
	robot.delay( 200 );
    }

    @Test
    public void popupItemsAndHeadersFireCommands() throws Exception {
	show( true, "?/<0<d", "docs/<0<d", "a.txt<1<d" );
	panel.setPopupEnabled( true );
	// GET, GETAS, DELETE, RENAME, PROPERTIES, ...
	chooseFromPopup( panel.getEntry( 2 ), 0 );
	// The right click selects the entry under it.
	assertEquals( 2, panel.getSelectedIndex() );
	// Items 2 and 3 on a file are DELETE and RENAME.
	chooseFromPopup( panel.getEntry( 2 ), 2 );
	chooseFromPopup( panel.getEntry( 2 ), 3 );
	// Clicking each header fires NAME, SIZE and DATE in order.
	for( Label header : new Label[] { panel.nameHeader, panel.sizeHeader, panel.dateHeader } ) {
	    click( at( header ), InputEvent.BUTTON1_DOWN_MASK );
	}
	assertEquals( Arrays.asList( "GET", "DELETE", "RENAME", "NAME", "SIZE", "DATE" ), commands );
    }

    @Test
    public void dragHandsOnMotionAndDrops() throws Exception {
	String[] entries = { "?/<0<d", "docs/<0<d", "a.txt<1<d", "b.txt<2<d" };
	show( false, entries );
	// a mouse listener, before any listing and before a refresh, hears each shown entry
	new FileListPanel().addMouseListener( new MouseAdapter() { } );
	List<MouseEvent> presses = Collections.synchronizedList( new ArrayList<MouseEvent>() );
	panel.addMouseListener( new MouseAdapter() {
	    @Override
	    public void mousePressed( MouseEvent ev ) {
		presses.add( ev );
	    }
	} );
	// A refresh after adding the listener must not add it again.
	SwingUtilities.invokeAndWait( () -> panel.setEntries( new Vector<String>( Arrays.asList( entries ) ) ) );
	List<MouseEvent> drags = Collections.synchronizedList( new ArrayList<MouseEvent>() );
	panel.addMouseMotionListener( new MouseMotionAdapter() {
	    @Override
	    public void mouseDragged( MouseEvent ev ) {
		drags.add( ev );
	    }
	} );
	Point from = at( panel.getEntry( 2 ) );
	Point to = at( panel.getEntry( 1 ) );
	robot.mouseMove( from.x, from.y );
	robot.mousePress( InputEvent.BUTTON1_DOWN_MASK );
	// The pointer moves straight up in ten steps, 30 ms apart.
	for( int i = 1; i <= 10; i++ ) {
	    robot.delay( 30 );
	    robot.mouseMove( from.x, from.y + ( to.y - from.y ) * i / 10 );
	}
	robot.mouseRelease( InputEvent.BUTTON1_DOWN_MASK );
	robot.waitForIdle();
	// The last drag event carries the same point that at computed for the target.
	assertEquals( to, drags.get( drags.size() - 1 ).getPoint() );
	// The release fires DROP, and getDropPoint returns the same target point.
	assertEquals( Arrays.asList( "DROP" ), commands );
	assertEquals( to, panel.getDropPoint() );
	// A single press is heard once even after the refresh.
	assertEquals( 1, presses.size() );
    }
}
