/*
 * Presents the StatisticsAgent's grouped readers as a sectioned list, one section per group and
 * one row per kid, with an optional keyword filter. getMessageStats either triggers a message load
 * through the agent or reuses groups the agent has already built. It then sorts them and resets
 * the filter before calling back. The section and row accessors read the helper's filtered groups,
 * while getTotalRecipients reads the agent's full readers.
 */
package profes.statistics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import profes.messages.helpers.ContactsAgent;
import profes.model.KGroup;
import profes.model.KGroupWithKids;
import profes.model.KidWithParents;
import profes.model.ParentReader;
import profes.util.DefaultCallback;

public class StatisticsHelper {
    private static final String TAG = "StatisticsHelper";

    private StatisticsAgent agent;
    /**
     * The filtered view served to the accessors; it stays null when the helper is built with a
     * null agent.
     */
    private ArrayList<KGroupWithKids> groups;

    public StatisticsHelper(StatisticsAgent a) {
        if (a != null) {
            agent = a;
            groups = new ArrayList<>();
        }
    }

    /**
     * Only "messages" fetches data; "events" and "docs" use the agent's groups from an earlier
     * load. The callback gets true and null and is never given false: a failed message load, an
     * unknown commType or a null agent leave it uncalled.
     */
    public void getMessageStats(HashMap<String, Boolean> seensObj, String strToken, String location, ContactsAgent contactsAgent, String commType, DefaultCallback defaultCallback) {
        if (agent != null) {
            switch (commType) {
                case "messages":
                    agent.getMessageStats(seensObj, strToken, location, contactsAgent, new DefaultCallback() {
                        @Override
                        public void onFinishProcess(boolean succeed, Object obj) {
                            if (succeed) {
                                // Runs on the thread that delivered the agent's callback, so
                                // sorting and filtering happen there.
                                StatisticsHelper.this.prepareForFilter();
                                StatisticsHelper.this.filter(null);
                                defaultCallback.onFinishProcess(true, null);
                            }
                        }
                    });
                    break;
                case "events":
                case "docs":
                    // Throws if the agent's groups is still null because no load has built it.
                    prepareForFilter();
                    filter(null);
                    defaultCallback.onFinishProcess(true, null);
                    break;
                default:
                    break;
            }
        }
    }

    public StatisticsAgent getAgent() {
        return agent;
    }

    /**
     * Sorts the agent's groups and each group's kids in place by their natural order, then lets
     * every kid prepare its filter data.
     */
    private void prepareForFilter() {
        Collections.sort(agent.groups);
        for (KGroupWithKids groupWithKids : agent.groups) {
            Collections.sort(groupWithKids.kids);
            for (KidWithParents kidWithParents : groupWithKids.kids) {
                kidWithParents.prepareForFilter();
            }
        }
    }

    private void printStatistics() {
        Log.i(TAG, "---------------------------------------------------");
        Log.i(TAG, "---------------------------------------------------");
        for (KGroupWithKids groupWithKids : agent.groups) {
            Log.i(TAG, "*** " + groupWithKids.group.name + " ***");
            for (KidWithParents kidWithParents : groupWithKids.kids) {
                Log.i(TAG, "+ " + kidWithParents.kid.getName());
                for (ParentReader reader : kidWithParents.parents) {
                    Log.i(TAG, reader.toString());
                }
            }
        }
        Log.i(TAG, "---------------------------------------------------");
        Log.i(TAG, "---------------------------------------------------");
    }

    /**
     * A null or empty query shows every group through a shallow copy of the agent's list, sharing
     * its group objects. Otherwise the query is lower-cased and split on single spaces, so "Ana
     * Lopez" gives ["ana","lopez"]. Each group is then copied with only the kids whose
     * isRelatedToString accepts those keywords, and groups left without a kid are omitted.
     */
    public void filter(String query) {
        if (query == null || query.length() == 0) {
            if (agent != null && agent.groups != null)
                groups = (ArrayList<KGroupWithKids>) agent.groups.clone();
            if (groups == null)
                groups = new ArrayList<>();
        } else {
            String[] keywords = query.toLowerCase().split(" ");
            if (groups != null) {
                groups.clear();
            } else {
                groups = new ArrayList<>();
            }
            for (KGroupWithKids groupWithKids : agent.groups) {
                KGroupWithKids groupWithKids1 = null;

                for (KidWithParents kidWithParents : groupWithKids.kids) {
                    if (kidWithParents.isRelatedToString(keywords)) {
                        if (groupWithKids1 == null) {
                            groupWithKids1 = new KGroupWithKids(groupWithKids.group);
                        }
                        groupWithKids1.kids.add(kidWithParents);
                    }
                }
                if (groupWithKids1 != null) {
                    groups.add(groupWithKids1);
                }
            }
        }
    }

    public int countSections() {
        Log.i(TAG, "countSections()=" + groups.size());
        return groups.size();
    }

    /**
     * position must be a valid index into the filtered view; out-of-range values throw
     * IndexOutOfBoundsException, as in the other accessors.
     */
    public int countItemsInSection(int position) {
        Log.i(TAG, "countItemsInSection(" + position + ")=" + groups.get(position).kids.size());
        return groups.get(position).kids.size();
    }

    public KGroup groupForSection(int position) {
        Log.i(TAG, "groupForSection(" + position + ")");
        return groups.get(position).group;
    }

    public KidWithParents kidAt(int section, int row) {
        Log.i(TAG, "kidAt(" + section + "," + row + ")");
        return groups.get(section).kids.get(row);
    }

    /**
     * Counts every loaded reader, ignoring the current filter.
     */
    public int getTotalRecipients() {
        if (agent != null && agent.readers != null) {
            return agent.readers.size();
        } else {
            return 0;
        }
    }

    /**
     * Counts distinct user ids among the parents of displayed kids, so a parent listed under two
     * kids, such as user 12 under K1 and K2, counts once.
     */
    public int getTotalDisplayedRecipients() {
        HashMap<Object, ParentReader> map = new HashMap<>();
        for (KGroupWithKids group : groups) {
            for (KidWithParents kid : group.kids) {
                for (ParentReader reader : kid.parents) {
                    map.put(reader.parent.user, reader);
                }
            }
        }
        return map.size();
    }

}
