package unlimited.filebrowser;

import java.awt.Color;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;

/**
 * One cell of the file lists: a file entry with its icon and tree indent, or a header, size or date cell.
 */
public class FileLabel extends JLabel {

	static final int INDENT_WIDTH = 8;

	boolean fileEntry = true;

	// the list whose selection colours paint this label, null when not selected
	JList selectionList = null;

	public FileLabel(String text) {

		this(text, null);

	}

	public FileLabel(String text, Image image) {

		super(text);

		if (image != null)
			setIcon(new ImageIcon(image));

		setOpaque(true);

	}

	public void setIndent(int indent) {

		setBorder(new EmptyBorder(0, indent * INDENT_WIDTH, 0, 0));

	}

	public void setFileEntry(boolean fileEntry) {

		this.fileEntry = fileEntry;

	}

	public boolean isFileEntry() {

		return this.fileEntry;

	}

	@Override
	public Color getBackground() {

		return (selectionList == null ? super.getBackground() : selectionList.getSelectionBackground());

	}

	@Override
	public Color getForeground() {

		return (selectionList == null ? super.getForeground() : selectionList.getSelectionForeground());

	}

	// the JList's own type-ahead matches no label, so that only the panel's keyPressed selects by letter
	@Override
	public String toString() {

		return "";

	}

}
