package unlimited.filebrowser;

import java.awt.Component;

import javax.swing.JList;
import javax.swing.ListCellRenderer;

/**
 * Renders the FileLabels of a list: a selected file entry in the list's selection colours, any other in its own.
 */
public class FileCellRenderer implements ListCellRenderer {

	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {

		FileLabel label = (FileLabel) value;

		label.selectionList = ((isSelected && label.isFileEntry()) ? list : null);

		return label;

	}

}
