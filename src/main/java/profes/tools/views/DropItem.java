/*
 * Holds one dropdown entry: a name, an int color and a group id, set once in the constructor and
 * only read through the getters afterwards.
 */
package profes.tools.views;

public class DropItem {
    private String title;
    private int color;
    private String groupId;


    /**
     * The groupName argument is stored as title, which is what getName returns.
     */
    public DropItem(String groupName, int color,String groupId)
    {
        this.title=groupName;
        this.color=color;
        this.groupId=groupId;

    }


    public String getName() {
        return title;
    }

    public int getColor() {
        return color;
    }

    public String getGroupId() {
        return groupId;
    }

}
