/*
 * Wraps a kid together with its parent readers for searching and sorting. prepareForFilter has to
 * run before isRelatedToString, because it builds the lowercase string that the matching reads.
 */
package profes.model;

import java.util.ArrayList;

public class KidWithParents implements Comparable<KidWithParents> {
    public Kid kid;
    public ArrayList<ParentReader> parents;

    public String fullFilterString;

    public KidWithParents(Kid kid) {
        this.kid = kid;
        parents = new ArrayList<>();
    }

    /**
     * For example, kid "Ana Ruiz" with parent "Luis Ruiz" gives "ana ruiz luis ruiz". Run this
     * again after the parents change.
     */
    public void prepareForFilter() {
        fullFilterString = kid.getFullName();
        for (ParentReader p : parents)
            fullFilterString += " " + p.parent.getFullName();
        fullFilterString = fullFilterString.toLowerCase();
    }

    /**
     * The terms must be lowercase. An empty array returns false.
     */
    public boolean isRelatedToString(String[] lowerTerms) {
        for (String term : lowerTerms)
            if (fullFilterString.contains(term))
                return true;

        return false;
    }

    /**
     * Returns true as soon as one parent has read; with no parents it returns false.
     */
    public boolean anyParentHasRead() {
        for (ParentReader p : parents)
            if (p.hasRead)
                return true;
        return false;
    }

    @Override
    public int compareTo(KidWithParents another) {
        return kid.getFullName().compareTo(another.kid.getFullName());
    }
}
