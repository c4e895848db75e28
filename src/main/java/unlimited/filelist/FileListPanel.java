package unlimited.filelist;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.FlowLayout;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.Menu;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.ScrollPane;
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
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import unlimited.common.image.ThumbnailLoader;

/**
 * Lists "name<size<date" entry strings as FileEntry labels in columns. Each label keeps its index
 * into entries, and that index is the one carried by ItemEvents.
 */
public class FileListPanel extends JPanel
    implements ItemListener, KeyListener, ActionListener, MouseListener,
	       MouseMotionListener, ItemSelectable, EntryOwner {

    /**
     * Maximum visible entries per column.
     */
    int columnCapacity = 512;
    Vector entries = null;
    Vector entryLabels = null;
    Vector sizeLabels = null;
    Vector dateLabels = null;
    Image blankIcon;
    Image driveIcon = null; 
    Image floppyIcon = null;
    Image folderIcon = null;
    Image dirIcon = null;
    Image serverIcon = null;
    Image upIcon = null;
    Image fileIcon = null;
    Image linkIcon = null;
    Image dataIcon = null;
    Image imageIcon = null;
    Image gifIcon = null;
    Image bmpIcon = null;
    Image audioIcon = null;
    Image previewIcon = null;
    Image desktopIcon = null;
    Image documentsIcon = null;
    Image homeIcon = null;
    Image networkIcon = null;
    boolean shiftHeld;
    boolean ctrlHeld;
    /**
     * -1 means nothing is selected.
     */
    int selectedIndex = -1;
    String separator = "\\";
    transient ItemListener itemListener;
    transient KeyListener keyListener = null;
    transient ActionListener actionListener = null;
    transient MouseListener mouseListener = null;
    transient MouseMotionListener mouseMotionListener = null;
    boolean newEventsOnly = false;
    boolean selectionEnabled = true;
    ScrollPane scrollPane = null;
    boolean popupEnabled = false; 
    boolean deleteEnabled = false;
    boolean openWith = false;

    boolean permissionsEnabled = false;
    boolean remoteMode = false;
    boolean headerMode = false;
    boolean deleteAllowed = true;
    boolean renameAllowed = true;
    boolean siteEnabled = true; 
    boolean downloadAllowed = true;
    boolean makeDirAllowed = true;
    boolean changeDirAllowed = true;
    boolean refreshAllowed = true;
    boolean sortAllowed = true;
    boolean dirInfoAllowed = true;
    boolean favoritesAllowed = false;
    boolean uploadAsAllowed = true;
    boolean showHiddenAllowed = true;
    Label nameHeader = null;
    Label sizeHeader = null;
    Label dateHeader = null;

    private boolean openable;
    private boolean dragging;
    private long dragStartTime = 0;
    private Point dropPoint;

    private boolean dropAllowed = true;
    SelectionSet selection = new SelectionSet();
    Vector localOptions = new Vector();
    Vector remoteOptions = new Vector();

    String rootLabel = "";
    Properties labels;

    private boolean showAllEntries = true;
    
    ThumbnailLoader thumbnails = null;
    String baseDirectory = "";
    boolean generatePreviews = true;
    int thumbnailSize = 80;
    /**
     * 5 MiB; JPEGs this size or larger get previewIcon instead of a thumbnail.
     */
    int previewMaxBytes = 5242880;
    PopupMenu popupMenu = null;

    public FileListPanel( ) {
	super();
	setBackground( Color.white );
	addKeyListener( this );
	setLayout( new ColumnLayout( 1 ) );
        thumbnails = new ThumbnailLoader();
    }
    
    /**
     * Stores the entries but builds no labels until setEntries runs.
     */
    public FileListPanel( Vector entries ) {
	this();
	this.entries = entries; 
    }

    public void addLocalOption( String option ) {
	localOptions.addElement( option );
    }

    public void addRemoteOption( String option ) {
	remoteOptions.addElement( option );
    }

    /**
     * Must be set before setEntries, which scrolls and sizes through it.
     */
    public void setScrollPane( ScrollPane pane ) {
	this.scrollPane = pane;
	scrollPane.addKeyListener( this );
    }

    public void setPopupEnabled( boolean enabled ) {
	this.popupEnabled = enabled;
    }

    public void setDeleteEnabled( boolean enabled ) {
	this.deleteEnabled = enabled;
    }

    public void setOpenWith( boolean openWith ) {
	this.openWith = openWith;
    }

    public void setRemoteMode( boolean remoteMode ) {
	this.remoteMode = remoteMode;
    }

    public void setPermissionsEnabled( boolean permissionsEnabled ) {
	this.permissionsEnabled = permissionsEnabled;
    }

    public void setSeparator( String separator ) {
	this.separator = separator;
    }

    public void setSelectionEnabled( boolean enabled ) {
	this.selectionEnabled = enabled;
    }

    public void setDirIcon( Image image ) {
	dirIcon = image;
    }

    public void setServerIcon( Image image ) {
	serverIcon = image;
    }

    public void setUpIcon( Image image ) {
	upIcon = image;
    }

    public void setFileIcon( Image image ) {
	fileIcon = image;
    }

    public void setLinkIcon( Image image ) {
	linkIcon = image;
    }

    public void setDataIcon( Image image ) {
	dataIcon = image;
    }

    public void setImageIcon( Image image ) {
	imageIcon = image;
    }

    public void setGifIcon( Image image ) {
	gifIcon = image;
    }

    public void setBmpIcon( Image image ) {
	bmpIcon = image;
    }

    public void setDesktopIcon( Image image ) {
	desktopIcon = image;
    }

    public void setDocumentsIcon( Image image ) {
	documentsIcon = image;
    }

    public void setNetworkIcon( Image image ) {
	networkIcon = image;
    }

    public void setFloppyIcon( Image image ) {
	floppyIcon = image;
    }

    public void setHomeIcon( Image image ) {
	homeIcon = image;
    }
    
    public void setPreviewIcon( Image image ) {
	previewIcon = image;
    }

    public int getSelectionCount() {
	return selection.getCount();
    }
  
    /**
     * Rebuilds every label from the given entries and clears the selection. labels must be set
     * whenever headers or keyword markers are present, and scrollPane must be set before this
     * runs.
     */
    public void setEntries( Vector entries ) {
	this.entries = entries;
	entryLabels = new Vector();
	sizeLabels = new Vector();
	dateLabels = new Vector();
	
	
	// Hidden during the rebuild so the list is not shown half-built; it is shown again after
	// layout.
	setVisible( false );
	removeAll();
	selection.clearIndices();
	selectedIndex = -1;
	int i = 0;
	if( headerMode ) {
	    nameHeader = new Label(  labels.getProperty( "HEADER.FILENAME" ), Label.CENTER );
	    nameHeader.setBackground( new Color( 230, 230, 230 ) );
	    if( sortAllowed )
        nameHeader.addMouseListener( this );
	    sizeHeader= new Label(  labels.getProperty( "HEADER.SIZE" ), Label.CENTER );
	    sizeHeader.setBackground( new Color( 230, 230, 230 ) );
	    if( sortAllowed )
        sizeHeader.addMouseListener( this );
	    dateHeader = new Label(  labels.getProperty( "HEADER.DATE" ), Label.CENTER );
	    dateHeader.setBackground( new Color( 230, 230, 230 ) );
	    if( sortAllowed )
        dateHeader.addMouseListener( this );
	}
	while( i < entries.size() ) {
	    JPanel panel = new JPanel( new ColumnLayout( 1 ) );
	    panel.setBackground( Color.white );
	    JPanel sizePanel = new JPanel( new ColumnLayout( 1 ) );
	    sizePanel.setBackground( Color.white );
	    JPanel datePanel = new JPanel( new ColumnLayout( 1 ) );
	    datePanel.setBackground( Color.white );
	    JPanel columnPanel = null;
	    if( headerMode ) {
		columnPanel = new JPanel( new FlowLayout( FlowLayout.LEFT, 0, 0 ) );
		columnPanel.add( panel );
		columnPanel.add( sizePanel );
		columnPanel.add( datePanel );
		// The header labels go only into the first column.
		if( i == 0 ) {
		    panel.add( nameHeader );
		    sizePanel.add( sizeHeader );
		    datePanel.add( dateHeader );
		}
	    }
	    else {
		columnPanel = new JPanel( new ColumnLayout( 1 ) );
		columnPanel.add( panel );
	    }
	    add( columnPanel );

	    int columnCount = 0;
	    // Each column holds at most columnCapacity visible entries. When it fills, the outer loop
	    // starts a new column panel.
	    while( columnCount < columnCapacity && i < entries.size() ) {
		// entry text is "name<size<date"; leading "?" markers tag special entries
		String entryText = (String)entries.elementAt( i );
		// Each entry string needs all three "<" tokens. Otherwise nextToken throws
		// NoSuchElementException and the rebuild stops partway through.
		StringTokenizer tokens = new StringTokenizer( entryText, "<" );
		String fileName = tokens.nextToken();
		String size = tokens.nextToken();
		String date = tokens.nextToken();
		FileEntry entryLabel = null;
		boolean directory = fileName.endsWith( "/" ) || fileName.endsWith( "\\" );
		boolean driveBridge = false;
		boolean serverBridge = false;
		boolean rootBridge = false;
		boolean desktopBridge = false;
		boolean homeBridge = false;
		boolean mydocsBridge = false;
		boolean nethoodBridge = false;

		// The marker tests must run longest first: "???" before "??" before the "?" keywords
		// before bare "?". A "???" name that does not end with the separator falls to the drive
		// branch with one "?" left on it.
		if( fileName.startsWith("???") && fileName.endsWith( separator ) ) {
		    fileName = fileName.substring( 3, fileName.length() );
		    serverBridge = true;
		}
		else if( fileName.startsWith("??") ) {
		    fileName = fileName.substring( 2, fileName.length() );
		    driveBridge = true;
		}
		else if( fileName.startsWith("?DESKTOP") ) {
		    fileName = fileName.substring( 1, fileName.length() );
		    desktopBridge = true;
		}
        else if( fileName.startsWith("?HOME") ) {
        fileName = fileName.substring( 1, fileName.length() );
        homeBridge = true;
        }
        else if( fileName.startsWith("?MYDOCS") ) {
        fileName = fileName.substring( 1, fileName.length() );
        mydocsBridge = true;
        }
        else if( fileName.startsWith("?NETHOOD") ) {
        fileName = fileName.substring( 1, fileName.length() );
        nethoodBridge = true;
        }
        else if( fileName.startsWith("?") ) {
		    fileName = fileName.substring( 1, fileName.length() );
		    rootBridge = true;
		}
        
		if( desktopBridge ) {
		    entryLabel = new FileEntry( labels.getProperty( "LABEL.DESKTOP" ),
						desktopIcon ); 
		    entryLabel.setIndent( getPrefixLength( fileName ) );
		}
		else if( mydocsBridge ) {
		    entryLabel = new FileEntry( labels.getProperty( "LABEL.MYDOCS" ),
                        documentsIcon );
		    entryLabel.setIndent( getPrefixLength( fileName) );
		}
        else if( homeBridge ) {
            entryLabel = new FileEntry( labels.getProperty( "LABEL.HOME" ),
                homeIcon );
            entryLabel.setIndent( getPrefixLength( fileName) );
        }
        else if( nethoodBridge ) {
            entryLabel = new FileEntry( labels.getProperty( "LABEL.NETHOOD" ),
                networkIcon );
            entryLabel.setIndent( getPrefixLength( fileName) );
        }
		else if( rootBridge ) {
		    entryLabel = new FileEntry( rootLabel, folderIcon ); 
		    entryLabel.setIndent( getPrefixLength( fileName ) );
		}
		else if( driveBridge ) {
		    int prefixLength = getPrefixLength( fileName );
		    StringTokenizer tkns = new StringTokenizer( fileName, separator );
		    while( tkns.hasMoreTokens() ) {
			fileName = tkns.nextToken();
		    }
		    // Takes the last separator-delimited token, then the text after its last "|". A label
		    // equal to "a:" in any case gets the floppy icon.
		    String driveLabel = fileName.substring( fileName.lastIndexOf( "|" )+1,
							    fileName.length() );
		    if( driveLabel.toLowerCase().equals( "a:" ) ) {
			entryLabel = new FileEntry( driveLabel,
						    floppyIcon );
		    }
		    else {
			entryLabel = new FileEntry( driveLabel, 
						    driveIcon );
		    }
		    entryLabel.setIndent( prefixLength );
		}
		else if( serverBridge ) {
		    int prefixLength = getPrefixLength( fileName );
		    StringTokenizer tkns = new StringTokenizer( fileName, separator );
		    while( tkns.hasMoreTokens() ) {
			fileName = tkns.nextToken();
		    }
		    entryLabel = new FileEntry( fileName, serverIcon ); 
		    entryLabel.setIndent( prefixLength );
		}
		else {
		    if( directory ) {
			entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
									fileName.length() - 1 ),
						    dirIcon );
		    }
		    else if( fileName.endsWith( "*" ) ) {
			entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
									fileName.length() - 1 ),
						    linkIcon );
		    }
			else if( fileName.endsWith( "%" ) ) {
			   entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
									fileName.length() - 1 ),
						    linkIcon );
		    }
		    else if( fileName.endsWith( "%d" ) ) {
			entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
									fileName.length() - 2 ),
						    dataIcon );
		    }
		    else if( imageIcon != null &&
			(fileName.toLowerCase().endsWith( ".jpg" ) ||
			 fileName.toLowerCase().endsWith( ".jpeg" ) ) ) {
                 if( generatePreviews ) {
                     String path = baseDirectory + separator + fileName.substring(
                             fileName.lastIndexOf( "|" )+1 );
                             // Only JPEGs have a size cap. File.length returns 0 for a missing
                             // file, so a missing file still goes to the thumbnail loader.
                             // previewMaxBytes defaults to 5 MiB (5 * 1024 * 1024).
                             if( new File( path ).length() < previewMaxBytes ) {
        		 entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
								 fileName.length() ),
						    thumbnails.createThumbnail( path,  thumbnailSize, thumbnailSize ), thumbnailSize, thumbnailSize );
                             }
                             else {
                                 entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
     								 fileName.length() ),
     						    previewIcon, thumbnailSize, thumbnailSize );
                                 entryLabel.setToolTip( labels.getProperty( "LABEL.TOOBIGFORPREVIEW" ) );
                             }
        	 } 
                 else {
                     entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
 						    fileName.length() ),
 					    imageIcon );
                 } 
		    }
		    else if( gifIcon != null && fileName.toLowerCase().endsWith( ".gif" ) ) {
                // GIF and BMP previews have no size check. Each type branch is reached only when
                // its own icon has been set, even when a thumbnail would be generated.
                if( generatePreviews ) {
                String path = baseDirectory + separator + fileName.substring(
                    fileName.lastIndexOf( "|" )+1 );
                entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
                    fileName.length() ),
                    thumbnails.createThumbnail( path, thumbnailSize, thumbnailSize ), thumbnailSize, thumbnailSize );
                }
                else {
                    entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
 						    fileName.length() ),
 					    gifIcon );
                }
		    }
		    else if( bmpIcon != null &&
			fileName.toLowerCase().endsWith( ".bmp" ) ) {
                if( generatePreviews ) {
                String path = baseDirectory + separator + fileName.substring(
                    fileName.lastIndexOf( "|" )+1 );
                entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
                    fileName.length() ),
                    thumbnails.createThumbnail( path,  thumbnailSize, thumbnailSize ), thumbnailSize, thumbnailSize );
                }
                else {
                    entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
 						    fileName.length() ),
 					    bmpIcon ); 
                }
            }
            else if( audioIcon != null &&
		(fileName.toLowerCase().endsWith( ".mp3" ) ||
		 fileName.toLowerCase().endsWith( ".wav" ) ) ) {
			entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
							fileName.length() ),
					    audioIcon );
		    }
		    else {
		    entryLabel = new FileEntry( fileName.substring( fileName.lastIndexOf( "|" )+1,
							    fileName.length() ),
						fileIcon ); 
		    }
		    entryLabel.setIndent( getPrefixLength( fileName ) );
		}
		// Directories and special entries are always listed; plain files only when showAllEntries
		// is set. A hidden entry still advances i but not columnCount, so entryLabels then becomes
		// shorter than entries and stops lining up with it by position.
		boolean neverHide = directory || driveBridge || serverBridge || rootBridge;
		neverHide = neverHide || mydocsBridge || desktopBridge || homeBridge || nethoodBridge;
		if( neverHide || showAllEntries ) {
		    entryLabel.setIndex( i );
		    entryLabel.addItemListener( this );
		    entryLabel.setOwner( this );
		    entryLabel.addKeyListener( this );
		    entryLabel.addMouseListener( this );
		    entryLabel.addMouseListener( mouseListener );
		    entryLabel.addMouseMotionListener( this );
		    try {
			panel.add( entryLabel );
		    } catch( Exception e ) {
			System.out.println( i + " " + columnCount );
		    }
		    entryLabels.addElement( entryLabel );
		    if( headerMode ) {
			FileEntry sizeLabel = null;
			FileEntry dateLabel = null;
			// Directories get a blank size cell. The size and date labels share index i with the
			// name label so that select and deselect can address all three.
			if( !directory ) {
			    sizeLabel = new FileEntry( "   " + size + "   " );
			}
			else {
			    sizeLabel = new FileEntry( "   " );
			}
			sizeLabel.setIndex( i );
			sizeLabel.addItemListener( this );
			sizeLabel.setOwner( this );
			sizeLabel.addKeyListener( this );
			sizeLabel.addMouseListener( this );
			sizeLabel.setTextAlignment( Label.CENTER );
			sizePanel.add( sizeLabel );
			sizeLabels.addElement( sizeLabel );
			dateLabel = new FileEntry( date );
			dateLabel.setIndex( i );
			dateLabel.addItemListener( this );
			dateLabel.setOwner( this );
			dateLabel.addKeyListener( this );
			dateLabel.addMouseListener( this );
			dateLabel.setTextAlignment( Label.CENTER );
			datePanel.add( dateLabel );
			dateLabels.addElement( dateLabel );
		    }
		    columnCount += 1;
		}
		i += 1;
	    }
	}
	if( entryLabels.size() > 0 )
	{
	    // One scroll unit is a row height plus 1. For example, 17-pixel rows scroll 18 pixels,
	    // matching the step used by scrollToEntry and the arrow keys.
	    scrollPane.getVAdjustable().setUnitIncrement( getEntry( 0 ).getPreferredSize().height+1 );
	}
	       
	setVisible( true );
	scrollPane.setScrollPosition( 0, 0 );
	selectDefault();
	scrollPane.validate();
	repaint();
 	validate();
	setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
    }

    /**
     * The index is a position in entryLabels, which matches entries only when no entry is hidden.
     */
    public FileEntry getEntry( int index ) {
	return (FileEntry)entryLabels.elementAt( index );
    }
    
    public int getSelectedIndex() {
	return selectedIndex;
    }

    /**
     * Maps a screen point down three container levels to a FileEntry. Any failure along the way,
     * such as no entry at the point, just clears the selection.
     */
    public void handleClickAt( Point point ) {
	try {
	    Point listPoint = getLocationOnScreen();
	    int inx = point.x - listPoint.x;
	    int iny = point.y - listPoint.y;
	    FileEntry entry = (FileEntry)
            getComponentAt( inx, iny ).getComponentAt( inx, iny ).getComponentAt( inx, iny );
	    int index = entry.getIndex();
	    String name = getEntryName( index );
	    // Only a directory other than ".." becomes selected. Files and ".." are scrolled into view
	    // with the selection cleared.
	    if( name.endsWith( "/" ) || name.endsWith( "\\" ) ) {
		if( !name.startsWith( ".." ) ) {
		    if( !entry.isSelected() ) {
			deselectAll();
			selectedIndex = index;
			scrollToEntry( index );
			select( index );
		    }
		}
		else {
		    scrollToEntry( index );
		    deselectAll();
		    selectedIndex = -1;
		}
	    }
	    else {
		scrollToEntry( index );
		deselectAll();
		selectedIndex = -1;
	    }
	} catch( Exception e ) {
	    deselectAll();
	    selectedIndex = -1;
	}
    }
   
    /**
     * Matches the exact name returned by getEntryName and stops at the first match. No ItemEvent
     * fires.
     */
    public void selectByName( String name ) {
	deselectAll();
	for( int i = 0; i < entries.size(); i++ ) {
	    if( getEntryName( i ).equals( name ) ) {
		select( i ); 
		scrollToEntry( i );
		break;
	    }
	} 
    }

    /**
     * Adds to the current selection without clearing it. With headers on, the size and date labels
     * at the same index are marked too.
     */
    public void select( int index ) {
	selectedIndex = index;
	getEntry( index ).setSelected( true );
	if( headerMode ) {
	    ((FileEntry)sizeLabels.elementAt( index )).setSelected( true );
	    ((FileEntry)dateLabels.elementAt( index )).setSelected( true );
	}
	selection.addIndex( index );
    }

    /**
     * An entry below the view scrolls to one row above its top, or without the 1-pixel step for
     * the last entry. An entry above the view is aligned to the top.
     */
    public void scrollToEntry( int index ) {
	FileEntry fe = getEntry( index );
	int adjustedX = scrollPane.getScrollPosition().x;
	int adjustedY = scrollPane.getScrollPosition().y;
	int entryY = fe.getLocation().y;
	if( entryY + fe.height > adjustedY +
	    scrollPane.getSize().height ) {
	    if( index == entries.size() - 1 ) {
		scrollPane.setScrollPosition( adjustedX, entryY - fe.getSize().height );
	    }
	    else {
		scrollPane.setScrollPosition( adjustedX, entryY - fe.getSize().height + 1 );
	    }
	}
	else if( entryY < adjustedY ) {
	    scrollPane.setScrollPosition( adjustedX, entryY );
	}
    }

    /**
     * Skips "?" entries and any entry containing "/" or "\". If everything is skipped, the last
     * entry is chosen, or the first in remote openWith mode when the last is a "??" drive.
     */
    public void selectFirstEntry() {	
	// Lists with zero or one entry are left unselected.
	if( entries.size() == 0 || entries.size() == 1 ) {
	    return;
	}
	int inx = 0;
	while( inx < entries.size() && (
	    entries.elementAt( inx ).toString().startsWith( "?" ) ||
	    entries.elementAt( inx ).toString().indexOf( "/" ) != -1 ||
	    entries.elementAt( inx ).toString().indexOf( "\\" ) != -1 ) ) {
	    inx += 1;
	}
	if( inx == entries.size() ) {
	    if( remoteMode && openWith && entries.elementAt( entries.size() - 1 ).toString().startsWith( "??" ) ) {
		inx = 0;
	    } 
	    else {
		inx -= 1;
	    }
      }
      select( inx );
      scrollToEntry( inx );
      ItemEvent ev = new ItemEvent( this, inx, this, ItemEvent.SELECTED );
      fireItemEvent( ev );
    }

    public void deselect( int index ) {
	getEntry( index ).setSelected( false );
	if( headerMode ) {
	    ((FileEntry)sizeLabels.elementAt( index )).setSelected( false );
	    ((FileEntry)dateLabels.elementAt( index )).setSelected( false );
	}
	selection.removeIndex( index );
    } 

    /**
     * Like selectFirstEntry, but skips only "?" entries and does not scroll.
     */
    public void selectDefault() {	
	if( entries.size() == 0 || entries.size() == 1 || entryLabels.size() == 0 ) {
	    return;
	}
	int inx = 0;
	while( inx < entries.size() &&
	    entries.elementAt( inx ).toString().startsWith( "?" ) ) {
	    inx += 1;
	}
	if( inx == entries.size() ) {
	    if( remoteMode && openWith && entries.elementAt( entries.size() - 1 ).toString().startsWith( "??" ) ) {
		inx = 0;
	    }
	    else {
		inx -= 1;
	    }
	}
	// Clamped because hidden entries can make entryLabels shorter than entries. Without this,
	// select would index past the end of entryLabels.
	if( inx >= entryLabels.size() ) {
	    inx = entryLabels.size( ) - 1;
	}
	select( inx );
	ItemEvent ev = new ItemEvent( this, inx, this, ItemEvent.SELECTED );
	fireItemEvent( ev );
    }

    /**
     * Selects from the first non-"?" entry through the last label. Zero or one entry selects
     * nothing.
     */
    public void selectAll() {
	deselectAll();
	if( entries.size() == 0 || entries.size() == 1 ) {
	    return;
	}
	int inx = 0;
	while( inx < entries.size() &&
	    entries.elementAt( inx ).toString().startsWith( "?" ) ) {
	    inx += 1;
	} 
	selectRange( inx, entryLabels.size() - 1 );
    }

    /**
     * Inclusive on both ends; for example, (2, 4) adds 2, 3 and 4. a must not exceed b, or the
     * array size is negative.
     */
    public void selectRange( int a, int b ) {
	int[] newIndices = new int[b - a + 1];
	selectedIndex = b;
	for( int i = a; i <= b; i ++ ) {
	    getEntry( i ).setSelected( true );
	    if( headerMode ) {
		((FileEntry)sizeLabels.elementAt( i )).setSelected( true );
		((FileEntry)dateLabels.elementAt( i )).setSelected( true );
	    }
	    newIndices[i-a] = i;
	}
	selection.addIndices( newIndices );
    }

    /**
     * Returns the first "<" token after its last "|", with all leading "?" removed. For example,
     * "??dd|C:\" gives "C:\" and "?DESKTOP" gives "DESKTOP".
     */
    public String getEntryName( int index ) {
	StringTokenizer tkns = new StringTokenizer( (String)entries.elementAt( index ),
						    "<" );
	String name = tkns.nextToken();
	if( name.indexOf( "|" ) != -1 )
	    name = name.substring( name.lastIndexOf( "|" )+1, name.length() );
	if( name.startsWith( "?" ) ) {
	    while( name.startsWith( "?" ) ) {
		name = name.substring( 1 );
	    }
	}
	return name;
    }

    /**
     * Follows selection order, not list order. Index 0, the special keyword names and "\" are left
     * out.
     */
    public Vector getSelectedNames() {
	Vector fileNames = new Vector();
	int[] indices = selection.getIndices();
	for( int i = 0; i < indices.length; i++ ) {
	    if( indices[i] != 0 ) {
		String name = getEntryName( indices[i] );
		if( !name.equals( "DESKTOP" ) && !name.equals( "\\" ) && 
            !name.equals( "MYDOCS" ) && !name.equals( "HOME" ) && !name.equals( "NETHOOD" ) ) {
		    fileNames.addElement( name );
		}
	    }
	}
	return fileNames;
    }

    /**
     * Leaves out every "?" entry.
     */
    public Vector getFileNames() {
	Vector names = new Vector();
	for( int i = 0; i < entries.size(); i++ ) {
	    if( !entries.elementAt( i ).toString().startsWith( "?" ) ) {
		names.addElement( getEntryName( i ) );
	    }
	}
	return names;
    }

    /**
     * Each stored index must still be valid in entryLabels.
     */
    public void deselectAll() {
	int[] indices = selection.getIndices();
	for( int i = 0; i < indices.length; i++ ) {
	    getEntry( indices[i] ).setSelected( false );
	    if( headerMode ) {
		((FileEntry)sizeLabels.elementAt( indices[i] )).setSelected( false );
		((FileEntry)dateLabels.elementAt( indices[i] )).setSelected( false );
	    }
	}
	selection.clearIndices();
    }
	    	   
    /**
     * Re-fires menu and entry actions with this panel as the source and the command unchanged.
     */
    public void actionPerformed( ActionEvent ev ) {
	fireActionEvent( new ActionEvent( this, 0, ev.getActionCommand() ) );
    }
    
    /**
     * Each listener slot holds one listener, and adding replaces the previous one.
     */
    public synchronized void addActionListener(ActionListener l) {
        actionListener = l;
        newEventsOnly = true;
    }
    
    /**
     * Also attaches to entries already built. setEntries attaches it to entries built later.
     */
    @Override
    public synchronized void addMouseListener(MouseListener l) {    
        mouseListener = l;
        for( int i = 0; entryLabels != null && i < entryLabels.size(); i++ ) {
        getEntry( i ).addMouseListener( mouseListener );
        }
    }
				
    @Override
    public synchronized void addMouseMotionListener(MouseMotionListener l) {    
	mouseMotionListener = l;
	newEventsOnly = true;
    }
    
    public synchronized void addItemListener( ItemListener il) {
	itemListener = il;
	newEventsOnly = true;
    }
    
    /**
     * The constructor's addKeyListener(this) goes through this override, so the panel becomes its
     * own keyListener.
     */
    @Override
    public synchronized void addKeyListener( KeyListener kl) {
	keyListener = kl;
	newEventsOnly = true;
    }
    
    public synchronized void removeItemListener( ItemListener l) {
	itemListener = null;
    }
    
    /**
     * Always an empty array; callers use getSelectedNames instead.
     */
    public Object[] getSelectedObjects() {
	Object[] lst = {};
	return lst;
    }
    
    protected void fireActionEvent(ActionEvent ev) {
	if( actionListener != null ) {
	    actionListener.actionPerformed( ev );
	}
    }     

    protected void fireMouseDragged(MouseEvent ev) {
        if( mouseMotionListener != null ) {
	    mouseMotionListener.mouseDragged( ev );
        }
    }

    protected void fireMouseMoved(MouseEvent ev) {
        if( mouseMotionListener != null ) {
	    mouseMotionListener.mouseMoved( ev );
        }
    }
    
    @Override
    protected void processKeyEvent( KeyEvent ev ) {
	if( keyListener != null ) {
	    if( ev.getID() == KeyEvent.KEY_PRESSED ) {
		keyListener.keyPressed( ev );
	    }
	    else if( ev.getID() == KeyEvent.KEY_RELEASED ) {
		keyListener.keyReleased( ev );
	    }
	    else {
		keyListener.keyTyped( ev );
	    }
	}
    }
    
    protected void fireItemEvent(ItemEvent ev) {   
	if( itemListener != null ) {
	    itemListener.itemStateChanged( ev );
	}
    } 
    
    public void itemStateChanged( ItemEvent ev ) {
	FileEntry sourceEntry = (FileEntry)ev.getSource();
	// A shift range runs between the last selected index (0 if none) and the clicked one.
	// selectRange then leaves selectedIndex at the upper end.
	if( shiftHeld && selectionEnabled ) { 
	    int anchor = Math.max( selectedIndex, 0 );
	    // The ItemEvent ID carries an entry index, not a standard AWT event ID. Every ItemEvent
	    // built in this class, and the one from each FileEntry, puts the index there, so this
	    // cast-free read relies on that.
	    int newIndex = ev.getID();
	    deselectAll();  
	    if( newIndex >= selectedIndex ) {
		selectRange( anchor, newIndex );
	    }
	    else {
		selectRange( newIndex, anchor );
	    }
	}
	else if( ctrlHeld && selectionEnabled ) {
	    // Ctrl toggles the clicked entry based on its own selected state, leaving other selections
	    // in place.
	    selectedIndex = ev.getID();
	    if( !sourceEntry.isSelected() ) {
		select( selectedIndex );
	    }
	    else {
		deselect( selectedIndex );
	    }
	}
	else {
	    deselectAll();
	    selectedIndex = ev.getID();
	    select( selectedIndex );
	}
	ItemEvent e = new ItemEvent( this, selectedIndex,
				     this, ev.SELECTED );
        fireItemEvent( e );
    } 
    
    public void keyPressed( KeyEvent ev ) {
	if( entryLabels.size() == 0 ) {
	    return;
	}
	FileEntry selectedLabel = getEntry( Math.max( selectedIndex, 0 ) );
	
	// LEFT acts like Shift, and RIGHT and ALT act like Control. Each flag is set on press and
	// cleared in keyReleased.
	if( ev.getKeyCode() == KeyEvent.VK_SHIFT ||
	    ev.getKeyCode() == KeyEvent.VK_LEFT ) {
	    shiftHeld = true;
	}
	else if( ev.getKeyCode() == KeyEvent.VK_CONTROL || 
	    ev.getKeyCode() == KeyEvent.VK_ALT || 
           ev.getKeyCode() == KeyEvent.VK_RIGHT )
        {
            ctrlHeld = true;
        }
	else if( ev.getKeyCode() == KeyEvent.VK_ENTER ) {
	    // Enter fires an action with an empty command string.
	    ActionEvent ae = new ActionEvent( this, 0, "" );
	    fireActionEvent( ae );
	}
	else if( ev.getKeyCode() == KeyEvent.VK_DOWN ) {
	    if( scrollPane != null ) {
		// At the last entry the 1-pixel row gap is left out of the step.
		if( selectedIndex == entries.size() - 1 ) {
		    scrollPane.setScrollPosition( scrollPane.getScrollPosition().x,
						  scrollPane.getScrollPosition().y + selectedLabel.getSize().height );
		}
		else
            {
            scrollPane.setScrollPosition( scrollPane.getScrollPosition().x,
                scrollPane.getScrollPosition().y + selectedLabel.getSize().height + 1 );
            }

	    }
	    
	    // Selection errors are swallowed, so the ItemEvent below fires even if the move failed.
	    try {
		deselectAll();
		// Clamped at the last entry, and at 0 for the up arrow below.
		if( selectedIndex < entries.size() - 1 ) {
		    selectedIndex += 1;
		}
		select( selectedIndex );
	    } catch( Exception e ) {}
	    ItemEvent ie = new ItemEvent( this, selectedIndex, this, ItemEvent.SELECTED );
	    fireItemEvent( ie );
	}
	
	else if( ev.getKeyCode() == KeyEvent.VK_UP ) {
	    scrollPane.setScrollPosition( scrollPane.getScrollPosition().x,
				scrollPane.getScrollPosition().y - selectedLabel.getSize().height - 1 );
	    try {
		deselectAll();
		if( selectedIndex > 0 ) {
		    selectedIndex -= 1;
		}
		select( selectedIndex );
	    } catch( Exception e ) {}
	    ItemEvent ie = new ItemEvent( this, selectedIndex, this, ItemEvent.SELECTED );
	    fireItemEvent( ie );
	}
	else if( ev.getKeyCode() >= KeyEvent.VK_A &&
		 ev.getKeyCode() <= 122 ) {
	    // jump to the next entry starting with the typed character, wrapping around
	    char keyChars[] = {Character.toLowerCase( ev.getKeyChar() )};
	    String s = new String( keyChars );
	    boolean found = false;
	    for( int i = selectedIndex+1; i < entries.size(); i++ ) {
		String entryName = getEntryName( i ).toLowerCase();
		if( entryName.startsWith( s ) ) {
		    deselectAll();
		    scrollToEntry( i );
		    select( i );
			found = true;
		    break;
		}
	    }
	    if( !found ) {
		// The wrap-around pass stops at selectedIndex + 1, so it can land on the current entry
		// again. Unlike the arrow keys, no ItemEvent fires.
		for( int i = 0; i <= selectedIndex + 1 && i < entries.size(); i++ ) {
		    String entryName = getEntryName( i ).toLowerCase();		
		    if( entryName.startsWith( s ) ) {
			deselectAll();
			scrollToEntry( i );
			select( i );
			found = true;
			break;
		    }
		}
	    }
	}
    } 
    
    public void keyReleased( KeyEvent ev ) {
	if( ev.getKeyCode() == KeyEvent.VK_SHIFT ||
	    ev.getKeyCode() == KeyEvent.VK_LEFT ) {
	    shiftHeld = false;
	}
	if( ev.getKeyCode() == KeyEvent.VK_CONTROL ||
	    ev.getKeyCode() == KeyEvent.VK_ALT ||
	    ev.getKeyCode() == KeyEvent.VK_RIGHT ) {
	    ctrlHeld = false;
	}	  
	// Fires DELETE only when both deleteEnabled and deleteAllowed are set.
	if( ( ev.getKeyCode() == KeyEvent.VK_DELETE ||
	      ev.getKeyCode() == KeyEvent.VK_BACK_SPACE ) &&
	    deleteEnabled && deleteAllowed ) {
	    fireActionEvent( new ActionEvent( this, 0, "DELETE" ) );
	}
    } 
    
    public void keyTyped( KeyEvent ev ) {
    }
    
    public void showPopupMenu( MouseEvent ev ) {
	FileEntry source = (FileEntry)ev.getSource();
	int x = ev.getX();
	int y = ev.getY();
	
	// getSelectedNames skips index 0 and the special entries, so this count can be lower than the
	// selection count.
	boolean multipleSelected = getSelectedNames().size() > 1;
	boolean addToFavorites = false;
	
	if( !multipleSelected ) {
	    addToFavorites = getEntryName( selectedIndex ).endsWith("/");
	}
    
	    if( selectedIndex != -1 && 
            ( !openWith || !remoteMode || selectedIndex != 0 && selectedIndex != 1  && selectedIndex != 2 ) ) {
		String entryTextValue = entries.elementAt( selectedIndex ).toString();
		// The raw first token still carries its prefix and markers. The separator and ".." tests
		// below work on that raw text.
		String fileName = new StringTokenizer( entryTextValue, "<" ).nextToken();
		// The previous popup is detached from its entry before a new one is built, so popups do
		// not pile up on entries.
		if( popupMenu != null ) {
		    popupMenu.getParent().remove( popupMenu );
		}
		popupMenu = new PopupMenu( labels.getProperty( "POPUP.OPTIONS" ) );
		source.add( popupMenu );
		
		if( !fileName.endsWith( ".." + separator ) ) {
		    // remoteMode relabels the transfer items as upload (PUT) instead of download (GET).
		    // uploadAsAllowed gates both "as" variants.
		    if( remoteMode && downloadAllowed ) {
			MenuItem item = new MenuItem( labels.getProperty( "POPUP.UPLOAD" ) );
			item.setActionCommand( "PUT" );
			item.addActionListener( this );
			popupMenu.add( item );
			if( !fileName.endsWith( separator ) && !multipleSelected && uploadAsAllowed ) {
			    item = new MenuItem( labels.getProperty( "POPUP.UPLOADAS" ) );
			    item.setActionCommand( "PUTAS" );
			    item.addActionListener( this );
			    popupMenu.add( item );
			}
		    }
		    else {
			if( downloadAllowed ) {
			    MenuItem item = new MenuItem( labels.getProperty( "POPUP.DOWNLOAD" ) );
			    item.setActionCommand( "GET" );
			    item.addActionListener( this );
			    popupMenu.add( item );
			    if( !fileName.endsWith( separator ) && !multipleSelected && uploadAsAllowed ) {
				item = new MenuItem( labels.getProperty( "POPUP.DOWNLOADAS" ) );
				item.setActionCommand( "GETAS" );
				item.addActionListener( this );
				popupMenu.add( item );
			    }
			}
		    } 
		}
		
		if( !multipleSelected ) {
		    if( !fileName.endsWith( separator ) ) {
			if( openable ) { 
                MenuItem item = new MenuItem( labels.getProperty( "POPUP.OPEN" ) ); 
                item.setActionCommand( "OPEN" );
                item.addActionListener( this );
                popupMenu.add( item );
                if( openWith )
                {
                    item = new MenuItem( labels.getProperty( "POPUP.OPENWITH" ) );
                    item.setActionCommand( "OPENWITH" );
                    item.addActionListener( this );
                    popupMenu.add( item );
                }                    
			}
		    } else {
                MenuItem item = new MenuItem( labels.getProperty( "POPUP.EXPLORE" ) );
                item.setActionCommand( "EXPLORE" );
                item.addActionListener( this );
                popupMenu.add( item );
                if( remoteMode && openWith  ) {
                    item = new MenuItem( labels.getProperty( "POPUP.WINDOWSEXPLORER" ) );
                    item.setActionCommand( "WINDOWSEXPLORE" );
                    item.addActionListener( this );
                    popupMenu.add( item );
                    item = new MenuItem( labels.getProperty( "POPUP.COMMANDPROMPT" ) );
                    item.setActionCommand( "COMMANDPROMPT" );
                    item.addActionListener( this );
                    popupMenu.add( item );
                }
		    }
		} 
		
		if( !fileName.endsWith( ".." + separator ) ) {
		    if( permissionsEnabled && siteEnabled ) {
			MenuItem item = new MenuItem( labels.getProperty( "POPUP.CHMOD" ) );
			item.setActionCommand( "CHMOD" );
			item.addActionListener( this );
			popupMenu.add( item );
		    }
		    if( deleteAllowed ) {
			MenuItem item = new MenuItem( labels.getProperty( "POPUP.DELETE" ) );
			item.setActionCommand( "DELETE" );
			item.addActionListener( this );
			popupMenu.add( item );
		    }
            if( !multipleSelected && addToFavorites && favoritesAllowed ) {
			MenuItem item = new MenuItem( labels.getProperty("POPUP.ADDTOFAVORITES") );
			item.setActionCommand( "ADDTOFAV" );
			item.addActionListener( this );
			popupMenu.add( item );
        }
		    if( !multipleSelected && renameAllowed ) {
			MenuItem item = new MenuItem( labels.getProperty( "POPUP.RENAME" ) );
			item.setActionCommand( "RENAME" );
			item.addActionListener( this );
			popupMenu.add( item );
		    }
		    if( !multipleSelected ) {
			MenuItem item = new MenuItem( labels.getProperty( "POPUP.PROPERTIES" ) );
			item.setActionCommand( "PROPERTIES" );
			item.addActionListener( this );
			popupMenu.add( item );
		    }
		}
		
		if( localOptions.size() != 0 || remoteOptions.size() != 0 ) {
		    Menu customMenu = new Menu( "Custom Options" );
		    String remoteCommand = remoteMode ? "CUSTOMLD" : "CUSTOMRD";	
		    String localCommand = remoteMode ? "CUSTOMLF" : "CUSTOMRF";
		    // Non-directories get localOptions and directories get remoteOptions. The action
		    // command is the mode prefix, "|", then the template text.
		    if( !fileName.endsWith( separator ) ) {
			for( int inx = 0; inx < localOptions.size(); inx++ ) {
			    String commandTemplate = localOptions.elementAt( inx ).toString();
			    MenuItem item = new MenuItem( commandTemplate );
			    item.setActionCommand( localCommand + "|" + commandTemplate );
			    item.addActionListener( this );
			    customMenu.add( item );
			}
		    } else {
			for( int inx = 0; inx < remoteOptions.size(); inx++ ) {
			    String commandTemplate = remoteOptions.elementAt( inx ).toString();
			    MenuItem item = new MenuItem( commandTemplate );
			    item.setActionCommand( remoteCommand + "|" + commandTemplate );
			    item.addActionListener( this );
			    customMenu.add( item );
			}
		    }
		    if( customMenu.getItemCount() != 0 ) {
			popupMenu.add( customMenu );
		    }
		}
	    
	    // An AWT MenuItem labelled "-" is drawn as a separator.
	    popupMenu.add( new MenuItem( "-" ) );
	    
	    MenuItem item = new MenuItem( labels.getProperty( "POPUP.SELECTALL" ) );
	    item.setActionCommand( "SELECTALL" );
	    item.addActionListener( this );
	    popupMenu.add( item );
	    
	    if( refreshAllowed ) {
		item = new MenuItem( labels.getProperty( "POPUP.REFRESH" ) );
		item.setActionCommand( "REFRESH" );
		item.addActionListener( this );
		popupMenu.add( item );
	    }
	    
	    if( dirInfoAllowed ) {
		item = new MenuItem( labels.getProperty( "POPUP.DIRINFO" ) );
		item.setActionCommand( "DIRINFO" );
		item.addActionListener( this );
		popupMenu.add( item );
	    }
	    
	    if( makeDirAllowed ) {
		item = new MenuItem( labels.getProperty( "POPUP.MAKEDIR" ) );
		item.setActionCommand( "MAKEDIR" );
		item.addActionListener( this );
		popupMenu.add( item );
	    }
	    
	    if( changeDirAllowed ) {
		item = new MenuItem( labels.getProperty( "POPUP.CHANGEDIR" ) );
		item.setActionCommand( "CHANGEDIR" );
		item.addActionListener( this );
		popupMenu.add( item );
	    }
	    
	    if( sortAllowed ) {
		Menu sortMenu = new Menu( labels.getProperty( "POPUP.SORTBY" ) );
		item = new MenuItem( labels.getProperty( "POPUP.SORTNAME" ) );
		item.setActionCommand( "NAME" );
		item.addActionListener( this );
		sortMenu.add( item );
		item = new MenuItem( labels.getProperty( "POPUP.SORTSIZE" ) );
		item.setActionCommand( "SIZE" );
		item.addActionListener( this );
		sortMenu.add( item );
		item = new MenuItem( labels.getProperty( "POPUP.SORTDATE" ) );
		item.setActionCommand( "DATE" );
		item.addActionListener( this );
		sortMenu.add( item );
		item = new MenuItem( labels.getProperty( "POPUP.SORTEXTENSION" ) );
		item.setActionCommand( "SORTEXTENSION" );
		item.addActionListener( this );
		sortMenu.add( item ); 
		popupMenu.add( sortMenu );
	    }
	    if( !remoteMode ) {
	    	if(showHiddenAllowed) {
	    		item = new MenuItem( labels.getProperty("POPUP.SHOWHIDDEN") );
	    		item.setActionCommand( "SHOWHIDDEN" );
	    		item.addActionListener( this );
	    		popupMenu.add( item );
	    	}
			if( siteEnabled ) {
				item = new MenuItem( labels.getProperty( "POPUP.SITE" ) );
				item.setActionCommand( "SITE" );
				item.addActionListener( this );
				popupMenu.add( item );
			}
		
		}
	    popupMenu.show( source, x, y );
	    }
    }

    public void mouseEntered( MouseEvent ev ) {
	if( ev.getSource() == nameHeader ) {
	    setCursor( new Cursor( Cursor.HAND_CURSOR ) );
	    nameHeader.setForeground( Color.blue );
	}
	if( ev.getSource() == sizeHeader ) {
	    setCursor( new Cursor( Cursor.HAND_CURSOR ) );
	    sizeHeader.setForeground( Color.blue );
	}
	if( ev.getSource() == dateHeader ) {
	    setCursor( new Cursor( Cursor.HAND_CURSOR ) );
	    dateHeader.setForeground( Color.blue );
	}
    }
    
    public void mouseExited( MouseEvent ev ) {
	if( ev.getSource() == nameHeader ) {
	    setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
	    nameHeader.setForeground( Color.black );
	}
	if( ev.getSource() == sizeHeader ) {
	    setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
	    sizeHeader.setForeground( Color.black );
	}
	if( ev.getSource() == dateHeader ) {
	    setCursor( new Cursor( Cursor.DEFAULT_CURSOR ) );
	    dateHeader.setForeground( Color.black );
	}
    }
    
    public void mousePressed( MouseEvent ev ) {
	if( ev.getSource() == nameHeader ) {
	    fireActionEvent( new ActionEvent( this, ev.getID(), "NAME" ) );
	} 
	else if( ev.getSource() == sizeHeader ) {
        fireActionEvent( new ActionEvent( this, ev.getID(), "SIZE" ) );
	} 
	else if( ev.getSource() == dateHeader ) {
        fireActionEvent( new ActionEvent( this, ev.getID(), "DATE" ) );
	} 
	else if( popupEnabled && ev.getModifiers() == ev.BUTTON3_MASK ) {
	    FileEntry source = (FileEntry)ev.getSource();
	    // An unselected entry is selected first, through the same path as a click, so the menu
	    // reflects it.
	    if( !source.isSelected() ) {
		itemStateChanged(
                             new ItemEvent( source,
                                         source.getIndex(),
                                        source, ItemEvent.SELECTED ) );
	    }
	    // The menu is shown later on the event queue, after the selection change has been
	    // processed.
	    SwingUtilities.invokeLater( new Runnable() {
		@Override
		public void run() {
		    showPopupMenu( ev );	    
		}
	    } );
	}
	// These flags are set after the selection step, so they affect the next click. In this class
	// they are cleared only on key release or on a drop.
	if( ev.isControlDown() ) {
	    ctrlHeld = true;
        }
	if( ev.isShiftDown() ) {
	    shiftHeld = true;
        }
    }
	   
    public void mouseReleased( MouseEvent ev ) {
	// A drop needs a drag begun in mouseDragged. The drop point is stored in screen coordinates
	// before DROP fires, and the modifier flags are reset.
	if( dragging && dropAllowed && ev.getModifiers() != ev.BUTTON3_MASK ) {
	    setDropPoint( toScreenPoint( ev ) );
	    dragging = false; 
	    shiftHeld = false;
	    ctrlHeld = false;
	    fireActionEvent( new ActionEvent( this, ev.getID(), "DROP" ) );
	}
    }

    /**
     * If the source is not on screen, getLocationOnScreen throws and the point is offset from (0,
     * 0) instead.
     */
    Point toScreenPoint( MouseEvent ev ) {
	Point entryPoint = ev.getPoint();
	Point screenLocation = new Point( 0, 0 );
	try { 
	    screenLocation = ((Component)ev.getSource()).getLocationOnScreen();
	}
	catch( Exception e ) { 
	}
	return new Point( entryPoint.x + screenLocation.x,
			  entryPoint.y + screenLocation.y ); 
    }
    
    public void mouseMoved( MouseEvent ev ) { 
	// Re-fired with this panel as the source and screen coordinates, so listeners get positions
	// that do not depend on which entry was under the mouse.
	fireMouseMoved( new MouseEvent( this,
					ev.getID(), 
					ev.getWhen(),
					ev.getModifiers(),
					 toScreenPoint( ev ).x, 
					toScreenPoint( ev ).y, 
					ev.getClickCount(),
					ev.isPopupTrigger() ) );
    }
    
    public void mouseDragged( MouseEvent ev ) {
	if( ev.getModifiers() != ev.BUTTON3_MASK ) { 
	    if( !dragging ) {
		dragStartTime = System.currentTimeMillis();
		dragging = true;
	    }
	    else {
		// The first drag event only starts the drag. Later events are forwarded only once more
		// than 50 ms have passed since then: for example, an event 30 ms in is dropped and one 60
		// ms in is forwarded.
		if( System.currentTimeMillis() - dragStartTime > 50 ) {
		    fireMouseDragged( new MouseEvent( this,
                         ev.getID(), 
                         ev.getWhen(),
                         ev.getModifiers(),
                         toScreenPoint( ev ).x, 
                         toScreenPoint( ev ).y, 
                         ev.getClickCount(),
                         ev.isPopupTrigger() ) );
		}
	    }
	}
    }
    
    public void mouseClicked( MouseEvent ev ) {
    }
    
    public void setHeaderMode( boolean headerMode ) {
	this.headerMode = headerMode;
    }

    public boolean isHeaderMode() {
	return headerMode;
    }
    
    public boolean isSiteEnabled() {
	return siteEnabled;
    }

    public void setSiteEnabled( boolean siteEnabled ) {
	this.siteEnabled = siteEnabled;
    }

    public boolean isDeleteAllowed() {
	return deleteAllowed;
    }

    public void setDeleteAllowed( boolean deleteAllowed ) {
	this.deleteAllowed = deleteAllowed;
    }

    public boolean isRenameAllowed() {
	return renameAllowed;
    }
    
    public void setRenameAllowed( boolean renameAllowed ) {
	this.renameAllowed = renameAllowed;
    }

    public boolean isDownloadAllowed() {
	return downloadAllowed;
    }
    
    public void setDownloadAllowed( boolean downloadAllowed ) {
	this.downloadAllowed = downloadAllowed;
    }
    
    public void setOpenable( boolean openable ) {
	this.openable = openable;
    }

    public boolean isOpenable() {
	return openable;
    }
    
    public void setDropPoint( Point dropPoint ) {
	this.dropPoint = dropPoint;
    }

    public Point getDropPoint() {
	return dropPoint;
    }

    public void setDriveIcon( Image image ) {
	driveIcon = image;
    }

    public void setFolderIcon( Image image ) {
	folderIcon = image;
    }

    /**
     * Length of the text up to and including the last "|", used as the indent. For example,
     * "ab|c.txt" gives 3, and a name without "|" gives 0.
     */
    int getPrefixLength( String name ) { 
	if( name.indexOf( "|" ) == -1 ) {
	    return 0;
	}
	String prefix = name.substring( 0, name.lastIndexOf( "|" )+1 );
	return prefix.length();
    }

    public boolean isPermissionsEnabled() {
	return permissionsEnabled;
    }
    
    public void setDropAllowed( boolean dropAllowed ) {
	this.dropAllowed = dropAllowed;
    }
    
    public boolean isDropAllowed() {
	return dropAllowed;
    }

    public void setSortAllowed( boolean sortAllowed ) {
	this.sortAllowed = sortAllowed;
    }
    
    public boolean isSortAllowed() {
	return sortAllowed;
    }

    public void setRootLabel( String rootLabel ) {
	this.rootLabel = rootLabel;
    }

    public String getRootLabel() {
	return rootLabel;
    }
 
    public void setLabels( Properties labels ) {
	this.labels = labels;
    }

    public Properties getLabels() {
	return labels;
    }

    public void setShowAllEntries( boolean showAllEntries ) {
	this.showAllEntries = showAllEntries; 
    }

    public void setAudioIcon( Image image ) {
	audioIcon = image;
    }

    public boolean isRefreshAllowed() {
	return refreshAllowed;
    }

    public void setRefreshAllowed( boolean refreshAllowed ) {
	this.refreshAllowed = refreshAllowed;
    }

    public boolean isMakeDirAllowed() {
	return makeDirAllowed;
    }

    public void setMakeDirAllowed( boolean makeDirAllowed ) {
	this.makeDirAllowed = makeDirAllowed;
    }

    public boolean isDirInfoAllowed() {
	return dirInfoAllowed;
    }
    
    public void setDirInfoAllowed( boolean dirInfoAllowed ) {
	this.dirInfoAllowed = dirInfoAllowed;
    }

    public boolean isChangeDirAllowed() {
	return changeDirAllowed;
    }
    
    public void setChangeDirAllowed( boolean changeDirAllowed ) {
	this.changeDirAllowed = changeDirAllowed;
    }

    public boolean isDeleteEnabled() {
	return deleteEnabled;
    }

    public boolean isPopupEnabled() {
	return popupEnabled;
    }

    public boolean isGeneratePreviews() {
        return generatePreviews;
    }

    public void setGeneratePreviews( boolean generatePreviews ) {
        this.generatePreviews = generatePreviews;
    }
    
    public String getBaseDirectory() {
        return baseDirectory;
    }
    
    public void setBaseDirectory( String baseDirectory ) {
        this.baseDirectory = baseDirectory;
    }
    
    public int getThumbnailSize() {
	return thumbnailSize;
    }

    public void setThumbnailSize( int thumbnailSize ) {
	this.thumbnailSize = thumbnailSize;
    }

    public void setPreviewMaxBytes( int previewMaxBytes ) {
	this.previewMaxBytes = previewMaxBytes;
    }
    
    public void setFavoritesAllowed( boolean allowed )
    {
        this.favoritesAllowed = allowed;
    }
    
    public void setUploadAsAllowed( boolean allowed )
    {
        this.uploadAsAllowed = allowed;
    }
    

	public void setShowHidden(boolean allowed) {
		showHiddenAllowed = allowed;		
	}

    /**
     * Keeps selected indices in the order they were added. Every change allocates a new array and
     * never edits the old one, so an array from getIndices stays unchanged while a caller loops
     * over it.
     */
    class SelectionSet 
    { 
	int selectedIndices[] = {};
    
	/**
	 * Does not check for duplicates: selecting an index twice records it twice, and removeIndex
	 * then drops only the first copy.
	 */
	public void addIndex( int index )
	{
	    int copy[] = new int[ selectedIndices.length + 1 ];
	    System.arraycopy( selectedIndices, 0, copy, 0, selectedIndices.length );
	    selectedIndices = null;
	    selectedIndices = copy;
	    selectedIndices[ selectedIndices.length - 1 ] = index;
	}

	public void removeIndex( int index )
	{
	    int where = -1;
	    for( int i = 0; i < selectedIndices.length; i++ )
	    {
		if( selectedIndices[i] == index )
		{
		    where = i;
		    break;
		}
	    }
	    if( where != -1 )
	    {
		int more = selectedIndices.length - where - 1;
		int newSet[] = new int[ selectedIndices.length - 1 ];
		System.arraycopy( selectedIndices, 0, newSet, 0, where );
		System.arraycopy( selectedIndices, where+1, newSet, where, more );
		selectedIndices = null;
		selectedIndices = newSet;
	    }
	}

	public int getCount()
	{
	    return selectedIndices.length;
	}
    
	public void addIndices( int newIndices[] )
	{
	    int oldLen = selectedIndices.length;
	    int copy[] = new int[ oldLen + newIndices.length ];
	    System.arraycopy( selectedIndices, 0, copy, 0, selectedIndices.length );
	    selectedIndices = null;
	    selectedIndices = copy;
	    System.arraycopy( newIndices, 0, selectedIndices, oldLen, newIndices.length );
	}

	public void clearIndices()
	{
	    selectedIndices = new int[0];
	}

	public int[] getIndices()
	{
	    return selectedIndices;
	}

    }
}
