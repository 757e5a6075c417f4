package profes.model;

import java.util.ArrayList;

/**
 * Agrupa los eventos de un mismo día.
 */
public class EventDay {

    public String name;
    /**
     * Starts empty, so events can be added without a null check.
     */
    public ArrayList<Event> events = new ArrayList<>();
}
