/*
 * A flat option row that links an option id to its report and subreport, with a name and a type
 * string. ReportData gives "checkbox" and "radio" types a boolean default and every other type a
 * text default.
 */
package profes.model;

public class SubreportOption {
    public int id;
    public int report;
    public int subreport;
    public String name;
    public String type;

    @Override
    public String toString() {
        return "SubreportOption{" +
                "id=" + id +
                ", report=" + report +
                ", subreport=" + subreport +
                ", name='" + name + '\'' +
                ", type='" + type + '\'' +
                '}';
    }
}
