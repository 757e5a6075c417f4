/*
 * Holds a document's metadata and links it to a file on the device. setPath splits the path into a
 * file name and an extension. getLocalFile uses the extension, the cleaned title and the id to
 * name the local file, and validateIfHasLocalCopyInFolder checks whether that file exists. Sorting
 * is newest first, by a date parsed lazily from updated_at.
 */
package profes.model;

import java.io.File;
import java.text.Normalizer;
import java.util.Date;

import profes.tools.Utility;

public class Document implements Comparable<Document> {

    public long id, folder_id;
    public String title, description, date, created_at, updated_at;
    public Date documentDate;
    public int size;
    public boolean seen;

    private String path, fileName, extension;
    private File localFile;
    private boolean hasLocalCopy;

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public String getPath() { return path; }
    public String getFileName() { return fileName; }
    public String getExtension() { return extension; }

    public boolean hasLocalCopy() { return hasLocalCopy; }
    public void setHasLocalCopy(boolean _hasLocalCopy) { hasLocalCopy = _hasLocalCopy; }
    public boolean validateIfHasLocalCopyInFolder(File folder) {
        File file = getLocalFile(folder);
        hasLocalCopy = file != null && file.exists();
        return hasLocalCopy;
    }

    /**
     * The cached copy's flag is kept only when both updated_at values are non-null and equal; any
     * other case resets hasLocalCopy to false.
     */
    public boolean validateIfHasLocalCopyByDate(Document cacheVersion) {
        if (updated_at == null || cacheVersion == null || cacheVersion.updated_at == null ||
                !updated_at.equals(cacheVersion.updated_at))
            hasLocalCopy = false;
        else
            hasLocalCopy = cacheVersion.hasLocalCopy();
        return hasLocalCopy;
    }

    public void setPath(String path) {
        this.path = path;

        try {
            // For example, "docs/a.b.pdf" splits into ["docs/a","b","pdf"], which gives fileName
            // "docs/ab" and extension "pdf". A path with no dot gives fileName "" and uses the
            // whole path as the extension.
            String[] partes = path.split("\\."); // la clase String solo acepta REGEX
            fileName = obtainFileName(partes);
            extension = partes[partes.length - 1];
        } catch (Exception e) {
            // A null path lands here; fileName keeps its earlier value.
            extension = "png"; // puede ser cualquiera
        }

    }

    /**
     * Joins every part except the last one, with the dots between them removed.
     */
    private String obtainFileName(String[] name) {
        String res = "";
        for (int i = 0; i < name.length - 1; i++) {
            res += name[i];
        }
        return res;
    }

    public File getLocalFile(File destinationFolder) {
        try {
            // formatear el nombre del archivo
            title = Normalizer.normalize(title,Normalizer.Form.NFD);
            title = title.replaceAll("[^\\p{ASCII}]","");
            title = title.replaceAll("[^a-zA-Z1-9 ]", "");
            title = title.replaceAll("[\\W]|_", "");
            title = title.replaceAll("[^\\dA-Za-z]","");

            // For example, title "Ano2e", id 7 and extension "PDF" give "Ano2e (id7).pdf".
            localFile = new File(destinationFolder, title + " (id" + id + ")." + extension.toLowerCase());
            return localFile;
        } catch (Exception e) {
            e.printStackTrace();
            // A null title or extension ends up here, and the caller then treats the document as
            // having no local copy.
            return null;
        }
    }

    public void validateNulls() {
        if (title == null)
            title = "";
        if (description == null)
            description = "";
        if (date == null)
            date = "";
        if (created_at == null)
            created_at = "";
        if (updated_at == null)
            updated_at = "";
        if (path == null)
            path = "";
        if (extension == null)
            extension = "";
        if (fileName == null)
            fileName = "";
    }

    /**
     * Parses only once; if updated_at can't be parsed, the current time is used instead.
     */
    public void obtainDate() {
        if (documentDate == null)
            try {
                documentDate = Utility.getDateFromString(updated_at, Utility.COMPLETE_DATE_FORMAT);
            } catch (Exception e) {
                e.printStackTrace();
                documentDate = new Date(System.currentTimeMillis());
            }
    }

    @Override
    public int compareTo(Document another) {
        obtainDate();
        another.obtainDate();
        // The arguments are reversed so that later dates sort first.
        return another.documentDate.compareTo(this.documentDate);
    }
}
