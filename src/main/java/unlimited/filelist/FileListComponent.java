package unlimited.filelist;

/**
 * A file list shown as a component: the Swing file list of unlimited.filebrowser.
 */
public interface FileListComponent {
}
