/*
 * Describes one audio track by base name, file name, optional custom name, title and length.
 * getFileNames builds the melody and accompaniment names by joining the base name, the file name
 * and a fixed suffix. The display name prefers a non-empty custom name over the file name.
 */
package org.ixvatec.violinpracticepartner.catalog;

public class Track {
    private String title;
    private String fileName;
    private String customName;
    private String baseName;

    public String getTitle() {
        return title;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }

    public void setBaseName(String baseName) {
        this.baseName = baseName;
    }

    public String getCustomName() {
        return this.customName;
    }

    public String getBaseName() {
        return this.baseName;
    }

    /**
     * For example, base "lib/" and file "song" give "lib/song_melody" and "lib/song_accomp". A
     * null base or file name is joined as the text "null".
     */
    public String[] getFileNames() {
        String melodyName = baseName + fileName + "_melody";
        String accompName = baseName + fileName + "_accomp";
        return new String[]{melodyName, accompName};
    }
    public void setTitle(String title){
        this.title = title;
    }
    private int fileLength;

    /**
     * An empty custom name counts as unset, but a whitespace-only one is shown as it is.
     */
    public String getDisplayName(){
        return this.customName != null && !"".equals(customName) ? this.customName : this.fileName ;
    }

    public String getFileName() {
        return this.fileName;
    }


    public int getFileLength() {
        return this.fileLength;
    }

    public void setFileLength(int fileLength) {
        this.fileLength = fileLength;
    }
}
