/*
 * Test listener that turns each repository change callback into one text line in a shared list.
 * Each line holds the kind of event, the former location where there is one, and the current path,
 * so tests can compare the whole sequence of events with a list of expected strings.
 */
package com.solrevex.versioning.repository;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Writes down each change event a repository sends, one line an event. */
class EventRecorder implements RepositoryChangeListener<RepositoryFolder> {

    /**
     * Copy-on-write, so lines can be added while a test iterates, copies or clears the list.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    @Override
    public void fileAdded(GeneralFile file) {
        events.add("fileAdded " + file.getPath());
    }

    @Override
    public void fileChanged(GeneralFile file) {
        events.add("fileChanged " + file.getPath());
    }

    @Override
    public void fileMoved(GeneralFile file, RepositoryFolder formerParent, String formerName) {
        // Folder paths end in a slash, so the former parent plus the former name gives the old
        // path, e.g. "/from/" + "f.txt" is "/from/f.txt".
        events.add("fileMoved " + formerParent.getPath() + formerName + " -> " + file.getPath());
    }

    @Override
    public void fileRenamed(GeneralFile file, String formerName) {
        events.add("fileRenamed " + formerName + " -> " + file.getPath());
    }

    @Override
    public void fileDeleted(String filename, RepositoryFolder formerParent) {
        events.add("fileDeleted " + formerParent.getPath() + filename);
    }

    @Override
    public void folderAdded(GeneralFolder<?> folder) {
        events.add("folderAdded " + folder.getPath());
    }

    @Override
    public void folderMoved(RepositoryFolder folder, RepositoryFolder formerParent) {
        // This form names only the old parent, for a folder moved without a new name, e.g.
        // "folderMoved /from/ -> /to/sub/".
        events.add("folderMoved " + formerParent.getPath() + " -> " + folder.getPath());
    }

    @Override
    public void folderMoved(RepositoryFolder folder, RepositoryFolder formerParent, String formerName) {
        // The added slash marks the old location as a folder: "/to/" + "sub" + "/" gives
        // "/to/sub/", matching how folder paths are written.
        events.add("folderMoved " + formerParent.getPath() + formerName + "/ -> " + folder.getPath());
    }

    @Override
    public void folderRenamed(RepositoryFolder folder, String formerName) {
        events.add("folderRenamed " + formerName + " -> " + folder.getPath());
    }

    @Override
    public void folderDeleted(RepositoryFolder folder, RepositoryFolder formerParent) {
        events.add("folderDeleted " + formerParent.getPath() + folder.getName() + "/");
    }
}
