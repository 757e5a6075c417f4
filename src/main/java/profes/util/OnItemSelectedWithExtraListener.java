package profes.util;

/**
 * A row of a sectioned list was tapped; extra carries what the row hands along (e.g. the
 * ProgressBar of a document row that starts a download).
 */
public interface OnItemSelectedWithExtraListener {
    void onItemSelected(int section, int row, Object extra);
}
