/*
 * An ArrayList of folders whose contains matches by absolute path. A folder given as a relative or
 * differently built File is therefore still found. Other list methods, such as indexOf and remove,
 * keep the default File equality.
 */
package com.fm.core;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A list of storage folders (internal or external disks).
 */
public class FileList extends ArrayList<File> {

    private static final long serialVersionUID = 1L;

    public FileList() {
        super();
    }

    public FileList(Collection<File> files) {
        super(files);
    }

    /** Compares by absolute path, so two File objects for the same folder match. */
    @Override
    public boolean contains(Object o) {
        if (!(o instanceof File)) {
            // Arguments that are not a File fall back to the default check.
            return super.contains(o);
        }
        String path = ((File) o).getAbsolutePath();
        for (File file : this) {
            if (file != null && file.getAbsolutePath().equals(path)) {
                return true;
            }
        }
        return false;
    }
}
