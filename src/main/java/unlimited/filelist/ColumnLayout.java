/*
 * Lays out a single column with no per-component constraints, which is why the add and remove
 * hooks are empty and each pass reads the container's children afresh.
 */
package unlimited.filelist;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;

/**
 * Stacks the components top to bottom at their preferred heights, each as
 * wide as the container, gap pixels apart.
 */
public class ColumnLayout implements LayoutManager {

    int gap;

    public ColumnLayout( int gap ) {
	this.gap = gap;
    }

    public void addLayoutComponent( String name, Component comp ) {
    }

    public void removeLayoutComponent( Component comp ) {
    }

    public Dimension preferredLayoutSize( Container parent ) {
	Insets insets = parent.getInsets();
	int width = 0;
	int height = 0;
	for( int i = 0; i < parent.getComponentCount(); i++ ) {
	    Dimension size = parent.getComponent( i ).getPreferredSize();
	    width = Math.max( width, size.width );
	    // The gap goes only between components: heights 20 and 30 with gap 5 give 55.
	    height += size.height + ( i == 0 ? 0 : gap );
	}
	return new Dimension( width + insets.left + insets.right,
			      height + insets.top + insets.bottom );
    }

    /**
     * Components are never squeezed below their preferred heights.
     */
    public Dimension minimumLayoutSize( Container parent ) {
	return preferredLayoutSize( parent );
    }

    public void layoutContainer( Container parent ) {
	Insets insets = parent.getInsets();
	// Every child is stretched to the container's inner width, whatever its preferred width.
	int width = parent.getWidth() - insets.left - insets.right;
	int y = insets.top;
	for( int i = 0; i < parent.getComponentCount(); i++ ) {
	    Component comp = parent.getComponent( i );
	    int height = comp.getPreferredSize().height;
	    comp.setBounds( insets.left, y, width, height );
	    // A gap is also added after the last child, but y is not read again.
	    y += height + gap;
	}
    }
}
