/*
 * Reports how many sections and items per section to display.
 */
package profes.util.adapters;

public interface DataSourceListener {

    int countSections();

    int countItemsInSection(int section);

}
