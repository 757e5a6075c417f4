/*
 * Holds the logged-in user's session data: the token, role, group, daycare and location ids and
 * names, photo URLs and feature flags. It can build a display name from whichever of name and
 * lastname is present.
 */
package profes.model;

import java.io.Serializable;

/**
 * esta clase contiene los datos de un usuario de la aplicación
 */
public class LoggedUser implements Serializable {

    public int id, role, group, groupStatus, daycare, location, afternoon, cantidadstaft;
    public int videotime;
    public String token, name, photo, roleName, charge, groupName, groupColor, email, lastname, daycarePhoto, locationName;
    public String URLphoto;
    public boolean hasAudit, hasToCheckNews, isActive;

    /**
     * Sets both counters to zero explicitly, the same as their defaults.
     */
    public LoggedUser() {
        videotime = 0;
        cantidadstaft = 0;
    }

    @Override
    public String toString() {
        return "LoggedUser{" +
                "id=" + id +
                ", name='" + name + '\'' +
                ", lastname='" + lastname + '\'' +
                ", email='" + email + '\'' +
                ", photo='" + photo + '\'' +
                ", role=" + role +
                ", roleName='" + roleName + '\'' +
                ", charge='" + charge + '\'' +
                ", token='" + token + '\'' +
                ", group=" + group +
                ", groupName='" + groupName + '\'' +
                ", groupColor='" + groupColor + '\'' +
                ", hasAudit=" + hasAudit +
                ", groupStatus=" + groupStatus +
                ", daycare=" + daycare +
                ", daycarePhoto='" + daycarePhoto + '\'' +
                ", location=" + location +
                ", locationName='" + locationName + '\'' +
                ", isActive=" + isActive +
                ", afternoon=" + afternoon +
                ",cantidadstaft= "+cantidadstaft+
                '}';
    }

    /**
     * For example, "Ana" with "Ruiz" gives "Ana Ruiz", "Ana" with a null lastname gives "Ana", a
     * null name with "Ruiz" gives "Ruiz", and two nulls give "".
     */
    public String getFullName() {
        if (name != null)
            return lastname != null ? name + " " + lastname : name;
        else if(lastname != null)
            return lastname;
        return "";
    }
}
