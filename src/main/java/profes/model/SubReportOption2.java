/*
 * Describes one option of a subreport: id, name, position, type, the current boolean or string
 * value, and the on and off icons used by radio options.
 */
package profes.model;

public class SubReportOption2 implements Comparable<SubReportOption2> {

    public enum Type {
        radio,
        checkbox,
        edittext
    }

    public long id;
    public String name;
    public int position;
    public Type type;
    public boolean valueBoolean;
    public String valueString;
    public String iconOn;
    public String iconOff;

    /**
     * Maps the three type names to the enum. Any other string leaves type as it was.
     */
    public void setType(String inString) {
        switch (inString) {
            case "radio":
                type = Type.radio;
                break;
            case "checkbox":
                type = Type.checkbox;
                break;
            case "edittext":
                type = Type.edittext;
                break;
        }
    }

    /********************* UTILS ****************************/

    public String getIcon() {
        // Only radio options have an icon: iconOn when selected and iconOff otherwise. Other types
        // return null.
        if (type == Type.radio) {
            return valueBoolean ? iconOn : iconOff;
        }
        return null;
    }

    @Override
    public int compareTo(SubReportOption2 subReportOption2) {
        // Sorts by ascending position.
        return this.position - subReportOption2.position;
    }
}
