/*
 * Sorts directories before files and then by lowercased name, so "B.txt" comes after "a.txt" and
 * any folder comes before both.
 */
package com.lanrovan.filemanager.cl;

import java.io.File;
import java.util.Comparator;

public class FileComparator implements Comparator<File> {
    @Override
    public int compare(File o1, File o2) {
        if (o1.isDirectory() == o2.isDirectory()) {
            return o1.getName().toLowerCase().compareTo(o2.getName().toLowerCase());
        } else if (o1.isDirectory()){
            return -1;
        } else {
            return 1;
        }
    }
}
