/*
 * Holds a kid's profile data along with the ids of its parents and groups. Its name getters
 * capitalize only the first word, its filter matches lowercase terms, and pending reports and
 * profile pictures are looked up in LocalDatabase under the logged-in user's id. Equality and
 * hashing use only id.
 */
package profes.model;

import java.util.ArrayList;

import profes.database.LocalDatabase;

public class Kid implements Comparable<Kid> {
    public String id;
    public String cc;
    public String group;
    public String photo;
    public String lastUpdate;
    public String name;
    public String lastname;
    /**
     * A UI selection flag; it plays no part in equals or hashCode.
     */
    private Boolean selected = false;

    public int active;
    public int afternoon;

    // el listado de los identificadores de padres que tiene
    public ArrayList<String> idParents;
    // el listado de los identificadores de grupos del kid
    public ArrayList<String> idGroups;

    private String fullFilterString;

    public Kid(){
        active = 1;
        idParents = new ArrayList<>();
        idGroups = new ArrayList<>();
    }

    /**
     * Replaces null text fields with ""; id and group are left as they are.
     */
    public void validateNulls() {
        if (cc == null)
            cc = "";
        if (name == null)
            name = "";
        if (lastname == null)
            lastname = "";
        if (photo == null)
            photo = "";
        if (lastUpdate == null)
            lastUpdate = "";
    }

    /**
     * For example, name "maria jose" and lastname "lopez diaz" give "Maria Lopez". A null or empty
     * part throws, and the method then returns the untouched full name.
     */
    public String getName(){

        try{
            String nombreListo = capitalizeFirstLetter(name.split(" ")[0]);
            String apellidoListo = capitalizeFirstLetter(lastname.split(" ")[0]);
            return nombreListo+" "+apellidoListo;
        } catch (Exception e){
            return getFullName();
        }

    }

    public String getShortName() {
        try{
            String nombreListo = capitalizeFirstLetter(name.split(" ")[0]);
            return nombreListo;
        } catch (Exception e){
            return name;
        }
    }

    public String getLastname(){
        try{
            String apellidoListo = capitalizeFirstLetter(lastname.split(" ")[0]);
            return apellidoListo;
        } catch (Exception e){
            return lastname;
        }
    }

    /**
     * The input must be non-empty, or substring throws.
     */
    private String capitalizeFirstLetter(String input){
        return input.substring(0,1).toUpperCase() + input.substring(1);
    }

    public String getFullName() {
        return name + " " + lastname;
    }

    public String getPhoto() {
        return photo;
    }

    public String getId() {
        return id;
    }

    /**
     * The filters must already be lowercase. An empty array returns false, and a null name or
     * lastname throws.
     */
    public boolean isRelatedToString(String[] lowerFilters) {
        String nombre = name.toLowerCase() + " " + lastname.toLowerCase();

        for (String f : lowerFilters)
            if (nombre.contains(f))
                return true;

        return false;
    }

    /**
     * retorna los reportData pendientes del kid
     */
    public ArrayList<ReportData> getPendingReports(LocalDatabase localDatabase) {
        return localDatabase.getReportDataOfKid(localDatabase.getMe().id, id + "");
    }

    /**
     * retorna el objeto ProfilePic pendiente del kid
     */
    public ProfilePic getPendingPP(LocalDatabase localDatabase) {
        return localDatabase.getPendingPP(localDatabase.getMe().id, id);
    }

    public void setSelected(boolean sel) {selected = sel;}
    public Boolean isSelected() {return selected;}

    @Override
    public String toString() {
        return "holi{" +
                "id=" + id +
                ", group=" + group +
                ", cc='" + cc + '\'' +
                ", name='" + name + '\'' +
                ", lastname='" + lastname + '\'' +
                ", photo='" + photo + '\'' +
                ", lastUpdate='" + lastUpdate + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object obj) {
        // Another Kid compared with this one while id is null throws a NullPointerException.
        return obj != null && obj instanceof Kid && id.equals(((Kid) obj).id);
    }

    @Override
    public int hashCode() {
        // Hashes id alone, which matches equals.
        return id == null ? 0 : id.hashCode();
    }

    @Override
    public int compareTo(Kid another) {
        // A case-sensitive comparison of "name lastname".
        return getFullName().compareTo(another.getFullName());
    }
}
