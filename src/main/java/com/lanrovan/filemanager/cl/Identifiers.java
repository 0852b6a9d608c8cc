/*
 * Shared int codes; ACTION_CUT makes CutCopyTask delete each source after copying it, and the
 * action and location groups reuse the same values, e.g. ACTION_COPY and SD_CARD are both 1.
 */
package com.lanrovan.filemanager.cl;

public class Identifiers {
    public static int
            ACTION_NONE = 0,
            ACTION_COPY = 1,
            ACTION_CUT = 2,
            SD_CARD = 1,
            FOLDER_HOME = 2,
            FOLDER_DOWNLOADS = 3,
            FOLDER_PICTURES = 4,
            FOLDER_STAR = 5,
            FOLDER_DOCUMENTS = 6,
            FOLDER_DCIM = 7
    ;
}
