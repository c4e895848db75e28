/*
 * Paints itself by hand and computes its own preferred size, in one of two modes: a list row
 * (indent, 16-pixel icon, aligned text) or a preview (a scaled image above centred text).
 * Selection is only shown, never decided here: a left press asks for focus and tells the item
 * listeners, and whoever owns the entry calls setSelected, which repaints it.
 */
package unlimited.filelist;

import java.awt.AWTEvent;
import java.awt.AWTEventMulticaster;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.ItemSelectable;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

/**
 * One row of the file list: an icon and a name, or a preview image with the
 * name under it. A left-button press selects it through its item listeners.
 */
public class FileEntry extends JComponent implements ItemSelectable {

    static final int ICON_SIZE = 16;
    static final int INDENT_WIDTH = 8;
    static final int GAP = 3;
    static final Color SELECTION_BACKGROUND = new Color( 0, 0, 150 );

    /** the row's height */
    public int height;
    String text;
    Image image;
    boolean preview = false;
    int imageWidth = ICON_SIZE;
    int imageHeight = ICON_SIZE;
    int indent = 0;
    /**
     * Stays -1 until setIndex is called, and this value is what the item listeners receive as the
     * event's id.
     */
    int index = -1;
    int textAlignment = Label.LEFT;
    boolean selected = false;
    EntryOwner owner = null;
    transient ItemListener itemListener = null;

    public FileEntry( String text ) {
	this( text, null );
    }

    public FileEntry( String text, Image image ) {
	this.text = text;
	this.image = image;
	setFont( UIManager.getFont( "Label.font" ) );
	setFocusable( true );
	// Without this, processMouseEvent would get no mouse events unless a mouse listener were
	// added.
	enableEvents( AWTEvent.MOUSE_EVENT_MASK );
	// Here preview is still false, so this is the list-row height.
	height = getPreferredSize().height;
    }

    public FileEntry( String text, Image image, int width, int height ) {
	this( text, image );
	preview = true;
	imageWidth = width;
	imageHeight = height;
	// Recomputed because preview mode and the image box change the preferred size; e.g. a 64x48
	// box, text 80 wide and a 15-pixel font give 86 x 69.
	this.height = getPreferredSize().height;
    }

    public void setIndent( int indent ) {
	this.indent = indent;
    }

    public void setIndex( int index ) {
	this.index = index;
    }

    public int getIndex() {
	return index;
    }

    public void setOwner( EntryOwner owner ) {
	this.owner = owner;
    }

    public void setTextAlignment( int alignment ) {
	this.textAlignment = alignment;
    }

    public void setSelected( boolean selected ) {
	this.selected = selected;
	repaint();
    }

    public boolean isSelected() {
	return selected;
    }

    public void setToolTip( String tip ) {
	setToolTipText( tip );
    }

    public synchronized void addItemListener( ItemListener l ) {
	itemListener = AWTEventMulticaster.add( itemListener, l );
    }

    public synchronized void removeItemListener( ItemListener l ) {
	itemListener = AWTEventMulticaster.remove( itemListener, l );
    }

    public Object[] getSelectedObjects() {
	return selected ? new Object[] { text } : null;
    }

    @Override
    protected void processMouseEvent( MouseEvent ev ) {
	// Only a left press selects; other buttons and releases just pass on to super.
	if( ev.getID() == MouseEvent.MOUSE_PRESSED && SwingUtilities.isLeftMouseButton( ev ) ) {
	    requestFocusInWindow();
	    if( itemListener != null ) {
		itemListener.itemStateChanged( new ItemEvent( this, getIndex(), this, ItemEvent.SELECTED ) );
	    }
	}
	// Keeps any ordinary mouse listeners informed after the item listeners have run.
	super.processMouseEvent( ev );
    }

    @Override
    public Dimension getPreferredSize() {
	FontMetrics fm = getFontMetrics( getFont() );
	int textWidth = fm.stringWidth( text );
	if( preview ) {
	    return new Dimension( Math.max( imageWidth, textWidth ) + 2 * GAP,
				  imageHeight + fm.getHeight() + 2 * GAP );
	}
	// A row with no image leaves no room for the icon: indent 2, an icon and text 50 wide give 16
	// + 19 + 50 + 6 = 91.
	int iconWidth = ( image == null ? 0 : ICON_SIZE + GAP );
	return new Dimension( indent * INDENT_WIDTH + iconWidth + textWidth + 2 * GAP,
			      Math.max( ICON_SIZE, fm.getHeight() ) + 2 );
    }

    @Override
    protected void paintComponent( Graphics g ) {
	g.setColor( selected ? SELECTION_BACKGROUND : getBackground() );
	g.fillRect( 0, 0, getWidth(), getHeight() );
	g.setColor( selected ? Color.white : getForeground() );
	g.setFont( getFont() );
	FontMetrics fm = g.getFontMetrics();
	int textWidth = fm.stringWidth( text );
	if( preview ) {
	    if( image != null ) {
		// the image fitted into imageWidth x imageHeight, centred
		double scale = Math.min( 1.0, Math.min( (double)imageWidth / image.getWidth( this ),
							 (double)imageHeight / image.getHeight( this ) ) );
		int w = (int)( image.getWidth( this ) * scale );
		int h = (int)( image.getHeight( this ) * scale );
		g.drawImage( image, ( getWidth() - w ) / 2, GAP + ( imageHeight - h ) / 2, w, h, this );
	    }
	    g.drawString( text, ( getWidth() - textWidth ) / 2, GAP + imageHeight + fm.getAscent() );
	    return;
	}
	int x = indent * INDENT_WIDTH + GAP;
	if( image != null ) {
	    g.drawImage( image, x, ( getHeight() - ICON_SIZE ) / 2, ICON_SIZE, ICON_SIZE, this );
	    x += ICON_SIZE + GAP;
	}
	if( textAlignment == Label.CENTER ) {
	    // Centred and right-aligned text ignores the indent and icon, so it can overlap the icon
	    // in a narrow row.
	    x = ( getWidth() - textWidth ) / 2;
	}
	else if( textAlignment == Label.RIGHT ) {
	    x = getWidth() - textWidth - GAP;
	}
	// Centres the line's height in the row and then moves down by the ascent to reach the
	// baseline.
	g.drawString( text, x, ( getHeight() - fm.getHeight() ) / 2 + fm.getAscent() );
    }
}
