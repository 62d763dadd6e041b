/*
 * Holds one file-system entry (name, type, info text, path, folder and parent flags, modification
 * time), with every field set once by the constructor and no setters, and orders entries by name
 * ignoring case.
 */
package obvetra.application.evvolin.data;

public class FileInfo implements Comparable<FileInfo> {

    private String name;
    private String type;
    private String info;
    private String path;
    private boolean folder;
    private boolean parent;
    private long lastModified;

    public FileInfo(String name, String type, String info, String path,
            boolean folder, boolean isParent, long lastModified) {
        this.name = name;
        this.type = type;
        this.info = info;
        this.path = path;
        this.folder = folder;
        this.parent = isParent;
        this.lastModified = lastModified;
    }

    public String getName() {
        return name;
    }
    public String getType() { return type; }
    public String getInfo() {
        return info;
    }
    public String getPath() { return path; }
    public long getLastModified() { return lastModified; }

    @Override
    public int compareTo(final FileInfo inFileInfo) {
        if(this.name != null) {
            return this.name.toLowerCase().compareTo(inFileInfo.getName().toLowerCase()) ;
        } else {
            throw new IllegalArgumentException() ;
        }
    }
    public boolean isFolder() {
        return folder;
    }
    public boolean isParent() {
        return parent;
    }

}
