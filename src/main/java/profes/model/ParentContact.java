/*
 * Represents a contact with a name, contact details, a relation, a role and a list of kids, and
 * derives display and search data from them. obtainKids replaces the kid list from a
 * LocalDatabase. completeRelationInformation, prepareForFilter and getDisplayPhotos then build
 * text and photo arrays from that list, so they must run after it. The role checks compare roleId
 * against two fixed id lists. Identity rests only on the user id.
 */
package profes.model;

import androidx.annotation.Nullable;

import java.util.ArrayList;

import profes.database.LocalDatabase;

public class ParentContact {

    /**
     * Role ids that isStaff and isParent treat as staff or as parent. An id in neither list makes
     * both methods return false.
     */
    private static final int[] STAFF_ROLES = {1, 2, 3, 4, 10, 11};
    private static final int[] PARENT_ROLES = {7, 8};
    public String name;
    public String lastname;
    public String phone;
    public String email;
    public String relation;
    public String kidName;
    public String kidLastname;
    public String photo;
    public ArrayList<Kid> kids = new ArrayList<>();
    public int user;
    public String kid;
    public int roleId;
    public boolean isPreselected;
    public boolean isSelected;
    public int isActive;
    /**
     * The lower-cased name and kid names built by prepareForFilter. It stays null until that
     * method runs.
     */
    private String fullFilterString;
    /**
     * Cache for getDisplayPhotos. It is filled on the first call and never rebuilt afterwards,
     * even if kids changes.
     */
    private String[] photos;

    /**
     * Swaps null for "" in the text fields that getName and the display code read. kid, kids and
     * the private fields are left untouched.
     */
    public void validateNulls() {
        if (name == null) {
            name = "";
        }
        if (lastname == null) {
            lastname = "";
        }
        if (phone == null) {
            phone = "";
        }
        if (email == null) {
            email = "";
        }
        if (relation == null) {
            relation = "";
        }
        if (kidName == null) {
            kidName = "";
        }
        if (kidLastname == null) {
            kidLastname = "";
        }
        if (photo == null) {
            photo = "";
        }
    }

    /**
     * Takes the first word of name and the first word of lastname, so name "A B" with lastname "C
     * D" gives "A C". Both fields must be non-null, which validateNulls ensures.
     */
    public String getName() {
        return name.split(" ")[0] + " " + lastname.split(" ")[0];
    }

    /**
     * The database argument is not used; the stored photo is returned.
     */
    public String getPhoto(LocalDatabase db) {
        return photo;
    }

    /**
     * Replaces the whole kid list with the kids linked to user in the database.
     */
    public void obtainKids(LocalDatabase db) {
        kids = db.getKidsFromParent(user);
    }

    public boolean isStaff() {
        for (int staffRol : STAFF_ROLES) {
            if (roleId == staffRol) {
                return true;
            }
        }
        return false;
    }

    public boolean isParent() {
        for (int staffRol : PARENT_ROLES) {
            if (roleId == staffRol) {
                return true;
            }
        }
        return false;
    }

    /**
     * Turns relation into a phrase that names the kids. A null relation becomes "Usuario", and
     * kids A, B, C then give "Usuario de A, B y C". With no kids, relation only gets the default.
     * Each call appends the kid list again, so running it twice repeats the names.
     */
    public void completeRelationInformation() {
        if (relation == null) {
            relation = "Usuario";
        }
        if (kids != null && kids.size() > 0) {
            relation += " de ";
            for (int i = 0; i < kids.size(); i++) {
                if (i > 0) {
                    if (i == kids.size() - 1) {
                        relation += " y ";
                    } else {
                        relation += ", ";
                    }
                }
                relation += kids.get(i).getName();
            }
        }
    }

    /**
     * Joins the full name and each kid's full name with spaces, then lower-cases the result. This
     * must run before isRelatedToString, which reads the string.
     */
    public void prepareForFilter() {
        fullFilterString = getFullName();
        for (Kid kid : kids) {
            fullFilterString += " " + kid.getFullName();
        }
        fullFilterString = fullFilterString.toLowerCase();
    }

    /**
     * Returns "name lastname" when both are set, either one alone when the other is null, and ""
     * when both are null.
     */
    public String getFullName() {
        String fullName = "";
        if (name != null) {
            fullName = name;
            if (lastname != null) {
                fullName += " " + lastname;
            }
            return fullName;
        } else if (lastname != null) {
            fullName = lastname;
        }
        return fullName;
    }

    /**
     * Returns true as soon as any word is a substring of the filter string. Words must already be
     * lower case to match. An empty array gives false.
     */
    public boolean isRelatedToString(String[] subWords) {
        for (String subWord : subWords) {
            if (fullFilterString.contains(subWord)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the kids' photos when there are kids. Otherwise it returns a one-element array
     * holding the contact's own photo.
     */
    public String[] getDisplayPhotos() {
        if (photos == null) {
            if (kids != null && kids.size() > 0) {
                photos = new String[kids.size()];
                for (int i = 0; i < kids.size(); i++) {
                    photos[i] = kids.get(i).photo;
                }
            } else {
                photos = new String[]{photo};
            }
        }
        return photos;
    }

    @Override
    public String toString() {
        return "ParentContact{" +
                "name='" + name + '\'' +
                ", lastname='" + lastname + '\'' +
                ", phone='" + phone + '\'' +
                ", email='" + email + '\'' +
                ", relation='" + relation + '\'' +
                ", kidName='" + kidName + '\'' +
                ", kidLastname='" + kidLastname + '\'' +
                ", photo='" + photo + '\'' +
                ", user=" + user +
                ", kid=" + kid +
                ", roleId=" + roleId +
                ", isActive=" + isActive +
                '}';
    }

    @Override
    public int hashCode() {
        // Hashing and equality both use only user, so two contacts with the same user id are equal
        // whatever their other fields hold.
        return user;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj instanceof ParentContact) {
            ParentContact parentContact = (ParentContact) obj;
            return parentContact.user == user;
        }
        return false;
    }
}
