package buba.electric.mobileelectrician;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Moves a folder with everything in it. A plain rename is tried first; where that fails (another
 * volume, or the target already exists) the files are copied over and the source is deleted.
 */
public class FolderMover {

    public static void moveFolder(File source, File target) throws IOException {
        if (!source.exists()) {
            return;
        }
        File parent = target.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        if (!source.renameTo(target)) {
            copyFolder(source, target);
            deleteFolder(source);
        }
    }

    private static void copyFolder(File source, File target) throws IOException {
        if (source.isDirectory()) {
            if (!target.isDirectory() && !target.mkdirs()) {
                throw new IOException("Cannot create " + target);
            }
            String[] children = source.list();
            if (children != null) {
                for (String child : children) {
                    copyFolder(new File(source, child), new File(target, child));
                }
            }
        } else {
            InputStream in = new FileInputStream(source);
            try {
                OutputStream out = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[8192];
                    int length;
                    while ((length = in.read(buffer)) > 0) {
                        out.write(buffer, 0, length);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
        }
    }

    private static void deleteFolder(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            if (children != null) {
                for (String child : children) {
                    deleteFolder(new File(fileOrDirectory, child));
                }
            }
        }
        fileOrDirectory.delete();
    }
}
