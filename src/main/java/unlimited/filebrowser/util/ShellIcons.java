/*
 * Turns the system's file icons and display names into images and strings. Icons come either from
 * the shared FileSystemView for a given file or from look-and-feel keys in UIManager, and every
 * one goes through toImage, so a missing icon gives null rather than an image.
 */
package unlimited.filebrowser.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.filechooser.FileSystemView;

/**
 * The icons and names the system shows for files, from FileSystemView and the look and feel.
 */
public class ShellIcons {

	/**
	 * One view shared by every method; it is fetched once, when the class loads.
	 */
	static FileSystemView view = FileSystemView.getFileSystemView();

	public static Image getFolderIcon() {

		return toImage(UIManager.getIcon("FileView.directoryIcon"));

	}

	public static Image getRootIcon() {

		return toImage(UIManager.getIcon("FileView.computerIcon"));

	}

	public static Image getDesktopIcon() {

		return getSystemIcon(view.getHomeDirectory());

	}

	public static Image getHomeIcon() {

		return toImage(UIManager.getIcon("FileChooser.homeFolderIcon"));

	}

	public static Image getMyDocsIcon() {

		return getSystemIcon(view.getDefaultDirectory());

	}

	public static Image getNetHoodIcon() {

		return toImage(UIManager.getIcon("FileView.computerIcon"));

	}

	public static Image getFloppyIcon() {

		return toImage(UIManager.getIcon("FileView.floppyDriveIcon"));

	}

	public static Image getDriveIcon(File drive) {

		Icon icon = view.getSystemIcon(drive);

		// The look and feel's hard-drive icon stands in when the view has no icon for the drive.
		return toImage(icon != null ? icon : UIManager.getIcon("FileView.hardDriveIcon"));

	}

	public static Image getSystemIcon(File f) {

		return toImage(view.getSystemIcon(f));

	}

	/**
	 * @return the icon the system shows for a file of that name
	 */
	public static Image getIconForName(String name) throws IOException {

		// The suffix is everything from the last dot, so "a.tar.gz" gives ".gz"; a name with no
		// dot passes null, and createTempFile then uses ".tmp".
		File f = File.createTempFile("icon", (name.indexOf('.') != -1 ? name.substring(name.lastIndexOf('.')) : null));

		try {

			return getSystemIcon(f);

		} finally {

			// The temporary file lives only while its icon is fetched and is deleted even when
			// that fails.
			f.delete();

		}

	}

	public static String getDisplayName(File f) {

		return view.getSystemDisplayName(f);

	}

	static Image toImage(Icon icon) {

		if (icon == null)
			return null;

		// The image takes the icon's own size; an icon of zero width or height makes this
		// constructor throw.
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(), BufferedImage.TYPE_INT_ARGB);

		Graphics g = image.getGraphics();

		// paintIcon needs a component, so a fresh JLabel stands in for one that is not on screen.
		icon.paintIcon(new JLabel(), g, 0, 0);

		g.dispose();

		return image;

	}

}
