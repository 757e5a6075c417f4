/*
 * Wraps one group together with its kids, finds a kid by id, and sorts by the group name.
 */
package profes.model;

import java.util.ArrayList;

public class KGroupWithKids implements Comparable<KGroupWithKids> {

    public KGroup group;
    public ArrayList<KidWithParents> kids;

    public KGroupWithKids(KGroup group) {
        this.group = group;
        kids = new ArrayList<>();
    }

    /**
     * A linear search that returns null when no kid matches; a kid whose id is null would throw
     * here.
     */
    public KidWithParents findKid(String id) {
        for (KidWithParents k : kids)
            if (k.kid.id.equals(id))
                return k;
        return null;
    }

    @Override
    public int compareTo(KGroupWithKids kGroupWithKids) {
        // If either group name is null, the two groups count as equal.
        if (group.name == null || kGroupWithKids.group.name == null) return 0;
        return group.name.compareTo(kGroupWithKids.group.name);
    }
}
