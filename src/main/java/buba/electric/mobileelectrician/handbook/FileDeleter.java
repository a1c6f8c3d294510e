/*
 * Deletes a file or a whole directory tree when run. Directories are emptied depth-first and then
 * removed, and a single .pdf file takes its companion .xml with it; no result reaches the caller.
 */
package buba.electric.mobileelectrician.handbook;

import java.io.File;

class FileDeleter implements Runnable {
    private File file;

    FileDeleter(File f) {
        file = f;
    }

    /**
     * Children are deleted first because a directory must be empty before delete succeeds; the
     * first child that fails stops the walk.
     */
    private boolean deleteRecursive(File fileOrDirectory) {
        boolean delete_ok = false;
        if (fileOrDirectory.isDirectory()) {
            for (String child : fileOrDirectory.list()) {
                if (!deleteRecursive(new File(fileOrDirectory, child)))
                    return false; //прервать цикл в случае неудачи, вернув false
            }

        }
        delete_ok = fileOrDirectory.delete();
        return delete_ok;
    }

    private boolean deletePdfAndXml(File pdf) {
        if (pdf.getAbsolutePath().endsWith(".pdf")) {
            // The companion path comes from replacing .pdf with .xml in the absolute path, e.g.
            // /docs/a.pdf gives /docs/a.xml.
            File xml = new File(pdf.getAbsolutePath().replace(".pdf", ".xml"));
            xml.delete();
        }

        boolean delete_ok = pdf.delete();

        return delete_ok;
    }

    @Override
    public void run() {
        if (file.isDirectory()) {
            deleteRecursive(file);
        } else {
            deletePdfAndXml(file);
        }

    }
}
