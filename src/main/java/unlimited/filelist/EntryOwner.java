package unlimited.filelist;

/**
 * The panel that holds FileEntry rows.
 */
public interface EntryOwner {
}
