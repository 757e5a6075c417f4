/*
 * Loads the logged-in user and a list of kids from LocalDatabase and serves views over that list:
 * by group, by first letter, by id and by text search. The two loading constructors pick morning
 * or afternoon kids from role and mode, choose currentGroup, then build the letter and group
 * indexes; the boolean constructor leaves kids empty for the caller to fill. The search state set
 * by filter decides what getKidSelected and numberOfKidsSearcher read. getKidsOfGroup,
 * changeKidsOfGroup and getMyAttendanceKids also move currentGroup as a side effect.
 */
package profes.fotos;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import profes.database.LocalDatabase;
import profes.model.KGroup;
import profes.model.Kid;
import profes.model.KidAttendance;
import profes.model.LoggedUser;
import profes.model.Memory;

public class KidsManager
{
	/* Constantes */
	private static final String TAG = "KidsManager";
	
	/* Base de datos */
	public LocalDatabase db;
	/**
	 * Logged-in user; its role, group, id and location decide which kids are loaded here and in
	 * the searcher.
	 */
	public LoggedUser me;
	
	/* Todos */
	public ArrayList<Kid> kids;
	/**
	 * First characters of kid names, taken from the alphabet keys and sorted.
	 */
	private Object[] sortedAlphabet;
	/**
	 * Groups that have at least one loaded kid, fetched by id and sorted in KGroup's natural
	 * order; getKidGroupName searches only these.
	 */
	private KGroup[] sortedGroups;
	public ArrayList<KidAttendance> kidsAttendace;
	
	/* Filtrado */
	private ArrayList<Kid> filtered;
	/**
	 * True only while filter holds a non-empty query.
	 */
	private boolean isSearching;
	public boolean isAlphabetically = false;
	public boolean isFiltered = false;
	
	/* Diccionario de arrays ordenados alfabeticamente */
	private HashMap<String,ArrayList<Kid>> alphabet = new HashMap<String,ArrayList<Kid>>();
	/**
	 * Kids bucketed by their group id, in load order.
	 */
	private HashMap<String,ArrayList<Kid>> groups = new HashMap<String,ArrayList<Kid>>();

	//Variable para ver todos los grupos o uno en especifo
	public String currentGroup;

	//Almacenar multiples ninos
	public ArrayList<Kid> currentKidIds  = new  ArrayList<Kid>();

	public KidsManager(Context ct)
	{
		filtered = new ArrayList<Kid>();

		db = new LocalDatabase(ct);
		// The user is read first because role and group decide the queries and currentGroup below;
		// the role test uses a non-short-circuit |, so the afternoon-mode check always runs.
		me = db.getMe();

		// rol 10 o modo tarde: ninos de la tarde
		if(me.role == 10 | db.isInAfternoonMode())
			kids = db.getAfternoonKids(0);
		else {
			kids = db.getKids(0);
		}

		// A user with group 0 starts on the first group the database returns; otherwise
		// currentGroup is the user's own group as text, which stays "0" when there are no groups.
		if (me.group == 0 && db.getGroups().size() > 0)
			currentGroup = String.valueOf(db.getGroups().get(0).id);
		else
			currentGroup = String.valueOf(me.group);
		// Both indexes are built once from the list loaded here; assigning kids later, as
		// KidsSearcherActivity does, does not rebuild them.
		initAlphabeticallySorted(kids);
		initGroupsSorted(kids);
	}

	/**
	 * Same flow as the first constructor but passes extra to the queries, except role 11, which
	 * loads everything with 0; a failure is only printed, which can leave me or kids null.
	 */
	public KidsManager(Context ct, Integer extra)
	{
		filtered = new ArrayList<Kid>();
		try {

			db = new LocalDatabase(ct);
			me = db.getMe();

			// rol 10 o modo tarde: ninos de la tarde; rol 11: todos los ninos
			if(me.role == 10 | db.isInAfternoonMode())
				kids = db.getAfternoonKids(extra);
			else if(me.role == 11)
				kids = db.getKids(0);
			else kids = db.getKids(extra);

			if (me.group == 0 && db.getGroups().size() > 0)
				currentGroup = String.valueOf(db.getGroups().get(0).id);
			else
				currentGroup = String.valueOf(me.group);
			initAlphabeticallySorted(kids);
			initGroupsSorted(kids);

		}catch (Exception e){
			e.printStackTrace();
		}
	}

	//Sin ninos cargados; se rellenan despues
	public KidsManager(Context ct,boolean otro)
	{
		filtered = new ArrayList<Kid>();

		db = new LocalDatabase(ct);
		me = db.getMe();

		// Neither index nor currentGroup is set here; callers assign kids afterwards.
		kids = new ArrayList<Kid>();
	}

	/* Debugg */	
	
	private void printAllKids(ArrayList<Kid> kids)
	{
		Log.i(TAG, "*************************************************");
		for(Kid k : kids)
			Log.i(TAG, "("+k.id+") "+k.toString()+" esta en el grupo "+k.group);
		Log.i(TAG, "*************************************************");
	}
	
	/* Inicializacion */
	
	public void initAlphabeticallySorted(ArrayList<Kid> kids)
	{
		try
		{
			String key;
			ArrayList<Kid> arr;
			for(Kid k : kids)
			{
				// The key is the first character as written, so "ana" and "Ana" land in different
				// buckets; a null or empty name throws, ends the whole loop and leaves
				// sortedAlphabet unset.
				key = k.name.substring(0,1);
				arr = alphabet.get(key);
				if(arr == null)
				{
					arr = new ArrayList<Kid>();
					alphabet.put(key,arr);
				}
				arr.add(k);	
			}
			// String order puts uppercase letters before lowercase ones.
			sortedAlphabet = alphabet.keySet().toArray();
			Arrays.sort(sortedAlphabet);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}		
	}

	private void initGroupsSorted(ArrayList<Kid> kids)
	{
		ArrayList<Kid> arr;
		for(Kid kid : kids)
		{
			arr = groups.get(kid.group);
			if(arr == null)
			{
				arr = new ArrayList<Kid>();
				groups.put(kid.group,arr);
			}
			arr.add(kid);
		}
		Object[] arrIds =  groups.keySet().toArray();
		sortedGroups = new KGroup[arrIds.length];
		for(int i=0;i < arrIds.length; ++i)
		{
			// Each group id found among the kids is looked up in the database; the sort below
			// needs every lookup to return a non-null KGroup that is Comparable.
			sortedGroups[i] = db.getGroup((String) arrIds[i]);

		}
		Arrays.sort(sortedGroups);
	}
	
	/* Getters */

	public ArrayList<Kid> getAllKids()
	{
		return kids;
	}

	/**
	 * Role 11 gets every loaded kid; others get their own group, which also moves currentGroup to
	 * it.
	 */
	public ArrayList<Kid> getMyAttendanceKids(LoggedUser me)
	{
		if ( me.role == 11) {
			return getAllKids();
		}
		else return getKidsOfGroup(String.valueOf(me.group));
	}

	public ArrayList<KGroup> getAllGroups()
	{
		return db.getGroups();
	}

	//Cambiar la lista de ninos
	public ArrayList<Kid> getKidsOfGroup(String groupId)
	{
		ArrayList<Kid> kidsOfThisGroup = new ArrayList<>();
		kidsOfThisGroup.clear();
		for (Kid k : kids )
		{
			// Group ids are compared as text, so a kid group 3 matches the string "3".
			if( ( String.valueOf(k.group) ).equals(groupId) )
				kidsOfThisGroup.add( k );
		}
		// currentGroup becomes the requested id even when no kid matched.
		currentGroup = groupId;
		return kidsOfThisGroup;
	}

	//Ninos de un grupo sin cambiar el grupo actual
	public ArrayList<Kid> getKidsOfGroupWithoutChange(String groupId)
	{
		ArrayList<Kid> kidsOfThisGroup = new ArrayList<>();
		kidsOfThisGroup.clear();
		for (Kid k : kids )
		{
			// Same match as getKidsOfGroup but without String.valueOf, so a kid with a null group
			// throws here; currentGroup is left alone.
			if( k.group.equals(groupId) )
				kidsOfThisGroup.add( k );
		}
		return kidsOfThisGroup;
	}

	//Cambiar la lista de ninos
	public ArrayList<Kid> changeKidsOfGroup(String groupId)
	{
		// Behaves like getKidsOfGroup, including the currentGroup side effect.
		ArrayList<Kid> kidsOfThisGroup = new ArrayList<>();
		kidsOfThisGroup.clear();
		for (Kid k : kids)
			if(String.valueOf(k.group).equals(groupId))
				kidsOfThisGroup.add(k);
		currentGroup = String.valueOf(groupId);
		return kidsOfThisGroup;
	}

	//Nombre del grupo en especifico
	public String getKidGroupName(String id)
	{
		for (int i = 0; i < sortedGroups.length; ++i)
			if(id.equals(sortedGroups[i].id)) return sortedGroups[i].name;
		return "Todos";
	}

	/**
	 * Counts images and videos of the logged-in user that tag kidId and whose date is strictly
	 * between low and high; with low at Monday 00:00, a memory dated that Monday parses to exactly
	 * low and is not counted.
	 */
	public int getMemoriesOfThisWeek(String kidId, Date low, Date high) 
	{
		try
		{
			//Obtener todas las fotos y videos de la base de datos
			ArrayList<Memory> memPics;
			ArrayList<Memory> memVids;

            // 1: imagenes, 2: videos
            memPics = db.getMemories(me.id, 1 );
            memVids = db.getMemories(me.id, 2 );
	        Integer imgs = 0;
	        Integer vids = 0;
	        // Only the leading year-month-day text is read, giving local midnight of that day.
	        DateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
	        Date d;

	        //Filtar primero las imagenes para luego filtrar los videos
	        for(Memory pic : memPics)
	        {
	        	d = fmt.parse(pic.date);
	            if( pic.kids.contains(String.valueOf(kidId)) && d.after(low) && d.before(high) )
	            	imgs++;
	        }
	        
	        //Filtro los videos 
	        for(Memory vid : memVids)
	        {
	        	d = fmt.parse(vid.date);
	            if(vid.kids.contains(String.valueOf(kidId)) && d.after(low) && d.before(high) )
	            	vids++;
	        }
	        
	        return imgs+vids;
		}
		catch(ParseException e)
		{
			// One unparsable date anywhere makes the whole count 0 rather than skipping that
			// memory.
			return 0;
		}
	}

	/* Filtrar */

	public void filter(String contains)
	{
		// The last result is dropped on every call, so each query searches the full kids list
		// again.
		filtered.clear();
		if(contains==null || contains.equals(""))
			isSearching = false;	
		else
		{
			isSearching = true;
			// The query is lowercased and split on single spaces, so "Ana Gil" gives the clues ana
			// and gil to Kid.isRelatedToString.
			String[] clue = contains.toLowerCase().split(" ");
			for(Kid k : kids)
				if(k.isRelatedToString(clue))
					filtered.add(k);
		}
	}
	
	public Kid getKidSelected(int position) 
	{
		// A search with no matches falls back to the full list here, while numberOfKidsSearcher
		// reports 0, so no row asks for it in that case.
		if(filtered.size() > 0  && isSearching)
			return filtered.get(position);
		else
			return kids.get(position);
	}

	public int numberOfKidsSearcher() 
	{
		if(isSearching)
			return filtered.size();
		else
			return kids.size();
	}

	//Conseguir los ninos a partir de una lista de IDS
	public ArrayList<Kid> getKidsFromIds(ArrayList<String> ids)
	{
		// Result order follows ids, and each id matching a kid adds that kid again, so duplicate
		// ids give duplicate kids.
		ArrayList<Kid> selectedKids = new ArrayList<>();
			for(String id : ids)
				for (Kid k : kids)
					if (id.equals(String.valueOf(k.id))) selectedKids.add(k);	
		return selectedKids;
	}

	//Traerse un nino dependiendo de la id
	public Kid getKidsFromId(String id)
	{
		for (Kid k : kids)
			if (id.equals(String.valueOf(k.id))) return k;
			// An unknown id yields a new empty Kid rather than null.
			return new Kid();
	}

	public void setKidsMultiple(ArrayList<Kid> multipleKids)
	{
		// Stores the caller's list itself, so later changes to it show through here.
		this.currentKidIds = multipleKids;
	}

	public ArrayList<Kid> getCurrentKidsMultiple()
	{
		return currentKidIds;
	}

	public ArrayList<Kid> getKids()
	{
		return this.kids;
	}

	public int getNotesOfThisWeek(String kidid)
	{
		// Counts every note the database returns for this kid and the logged-in user, reading the
		// user again rather than using me; any date limit is up to db.getNotes.
		return db.getNotes(db.getMe().id, kidid).size();
	}
}
