/*
 * Plain holder for one row's values: each field is read and written only through its own accessor,
 * with no check or derived value, so each field stays null, false or 0 until something sets it.
 */
package com.lanrovan.filemanager.cl;

import java.io.File;

/**
 * One row of the file list: the entry's file, its title and subtitle, its extension (with the
 * dot) and whether it is a directory or selected.
 */
public class MainRowData {
    /**
     * The tests set extension to null for a folder and to a dotted value such as ".zip" for a
     * file; nothing here checks its form.
     */
    private String title, subtitle, extension;
    private File absoluteFile;
    private boolean isDirectory, selected;
    private int imageId;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isDirectory() {
        return isDirectory;
    }

    public void setIsDirectory(boolean isDirectory) {
        this.isDirectory = isDirectory;
    }

    public File getAbsoluteFile() {
        return absoluteFile;
    }

    /**
     * The file is kept as given; despite the name, nothing here makes it absolute.
     */
    public void setAbsoluteFile(File absoluteFile) {
        this.absoluteFile = absoluteFile;
    }

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    /**
     * A fixed icon for the row; 0 when none is set, and the adapters then pick one by type.
     */
    public int getImageId() {
        return imageId;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * Only a flag: it changes nothing else in the row by itself.
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
