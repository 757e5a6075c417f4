/*
 * Backs a grid whose first cell stands for the whole group and whose later cells show one kid
 * each. getView reuses a KidRow holder stored in each view's tag. It fills cell 0 with the group
 * icon and the group text, and fills later cells from the kid list shifted by one, with a badge
 * counting that kid's photos and videos for the week through KidsManager. Taps go through KidRow,
 * which bounces the picture and reports the cell position to the listener.
 */
package profes.fotos;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.readystatesoftware.viewbadger.BadgeView;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.pelravio.pencilprofes.domain.clazz.Kid;

import profes.tools.views.MyBounceInterpolator;

public class KidsAdapter extends BaseAdapter
{
	private static final String TAG = "KidsAdapter";
	
	/* Vars */
	
	private KidsManager manager;
	private Activity context;//padre
	private AdapterView.OnItemClickListener listener;//click listener a cada vista
	private ArrayList<Kid> kids;
	/**
	 * Label of the group cell at position 0; it is read at bind time, so it must be set before the
	 * grid draws.
	 */
	public String group;
	
	/**
	 * Week bounds handed to getMemoriesOfThisWeek, where both ends are exclusive.
	 */
	private Date monday;
	private Date sunday;
	
	/* Constructor */
	public KidsAdapter(KidsManager manager,Activity context, AdapterView.OnItemClickListener listener ,java.util.Date sunday2, java.util.Date monday2, ArrayList<Kid> ks) 
	{
		// The Date arguments arrive as (sunday2, monday2), so callers must pass the end of the
		// week first.
		this.manager = manager;
		this.context = context;
		this.listener = listener;
		kids = ks;
		this.monday = monday2;
		this.sunday = sunday2;
	}
	
	@Override
	public int getCount() 
	{
		// One extra cell for the group entry at position 0; with 3 kids the grid has 4 cells,
		// positions 0 to 3.
		return kids.size()+1;
	}

	@Override
	public Object getItem(int position) 
	{
		// Indexes kids with no offset; getView makes up for the group cell by asking for
		// position-1.
		return kids.get(position);
	}

	@Override
	public long getItemId(int position) 
	{
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) 
	{
		/* ViewHolder Pattern */
		//Crear celda, si no existe
		KidRow row;
		// A recycled view already carries its KidRow in its tag, so inflation and findViewById run
		// only for new views.
		if(view == null)
		{
			// cargar el view 
			LayoutInflater inflater =(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.adapter_grid_view, null);
			row = new KidRow(view);
			view.setTag(row);
		}
		else
		{
			//obtener el tag
			row = (KidRow) view.getTag();
		}
		
		try
		{
			/* Rellenar datos */
			BadgeView badge = row.badge;
			CircularImageView picture = row.picture;
			
			/* Guardo posicion en mi fila para que el onClickListener devuelva la posicion */
			row.position = position;
			
			/* Configuro mi badge */
			badge.setBadgePosition(BadgeView.POSITION_BOTTOM_RIGHT);
			// The badge is set up and shown again on every bind because one holder can be reused
			// for the group cell and for kid cells.
			badge.setBadgeBackgroundColor(context.getResources().getColor(R.color.red_4kidz));
			badge.show();
			
			Kid kid;
			// Position 0 is the group cell, so a kid is looked up only for later cells; position 3
			// reads kids index 2.
			if(row.position==0)
				kid = null;
			else
				kid = (Kid)getItem(position-1);
			
			if (row.position == 0)
			{
				Picasso
				.with(context)
				.load(R.drawable.icon_group)
				.into(picture);
				badge.setVisibility(View.GONE);
				row.name.setText(group);
				row.lastName.setText("");
			}
			else
			{
				// Photo paths under the external storage path are loaded as local files; anything
				// else goes to Picasso as a URI string, with the blank drawable while loading and
				// on error.
				if(kid.getPhoto().contains("/storage/emulated/0/"))
					Picasso
					.with(context)
					.load(new File(kid.getPhoto()))
					.placeholder(R.drawable.blank)
					.error(R.drawable.blank)
					.into(picture);
				else
					Picasso
					.with(context)
					.load(kid.getPhoto())
					.placeholder(R.drawable.blank)
					.error(R.drawable.blank)
					.into(picture);
				
				// The count is read from the database on every bind, for memories dated strictly
				// between monday and sunday.
				badge.setText(String.valueOf(manager.getMemoriesOfThisWeek(kid.getId(), monday, sunday)));
				row.name.setText(kid.getName());
				row.lastName.setText(kid.getLastName());
			}
		}
		catch(Exception e)
		{
			// Any failure while binding, such as a kid with a null photo, leaves the cell with a
			// blank picture and cancels any pending load into it so a late image cannot land
			// there.
			e.printStackTrace();
			Picasso.with(context).cancelRequest(row.picture);
			row.picture.setImageResource(R.drawable.blank);
		}
		return view;
	}
	
	public void updateKids()
	{
	}
	
	/**
	 * Holder for one grid cell; it keeps the last bound position so a tap can report it.
	 */
	public class KidRow implements View.OnClickListener
	{
		/* Vars UI */
		public CircularImageView picture;
		public TextView name;
		public TextView lastName;
		
		/* Position */
		public int position;
		
		/* Badge */
		BadgeView badge = null;
		
		public KidRow(View v) 
		{
			super();
			picture = (CircularImageView)v.findViewById(R.id.picture);
			name = (TextView)v.findViewById(butterknife.R.id.title);
			lastName = (TextView)v.findViewById(R.id.subtitle);
			// The badge is attached to the picture view, using the adapter's activity as context.
			badge = new BadgeView(context, picture);
			v.setOnClickListener(this);
		}

		@Override
		public void onClick(View v) 
		{
			// Without a listener a tap does nothing, not even the bounce.
			if(listener != null)
			{
				/* Animation */
				Animation anim = AnimationUtils.loadAnimation(context, R.anim.bounce);	
		        MyBounceInterpolator interpolator = new MyBounceInterpolator(0.01, 20);
		        anim.setInterpolator(interpolator);
		        // The bounce plays on the picture only; the listener call that follows passes a
		        // null parent and the raw cell position as both position and id, so receivers must
		        // subtract one to index kids.
		        picture.startAnimation(anim);
		        
		        /* Listener */
		    	listener.onItemClick(null, v, position, position);
			}
		}
	}
}
