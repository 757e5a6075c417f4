package profes.util;

/**
 * A row of a sectioned list was tapped.
 */
public interface OnItemSelectedListener {
    void onItemSelected(int section, int row);
}
