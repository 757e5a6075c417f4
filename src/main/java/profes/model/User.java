package profes.model;

/**
 * A staff member seen from another one, e.g. the director of a group's mailbox.
 */
public class User {

    public int id;
    public String name;
    public String lastname;
    public String charge;

    public User(int id) {
        this.id = id;
    }

    public User(LoggedUser user) {
        this.id = user.id;
        this.name = user.name;
        this.lastname = user.lastname;
        this.charge = user.charge;
    }

    public void validateNulls() {
        if (name == null)
            name = "";
        if (lastname == null)
            lastname = "";
        if (charge == null)
            charge = "";
    }

    /**
     * Name and lastname; either may be missing.
     */
    public String getName() {
        String n = name == null ? "" : name;
        String l = lastname == null ? "" : lastname;
        return (n + " " + l).trim();
    }
}
