/*
 * Lets the user pick one kid from a searchable list and returns that kid as JSON to the caller.
 * onCreate makes an empty KidsManager, then on a background thread loads kids from Firestore: all
 * active kids at the user's location for role 11 or an isSearchPhotos extra, otherwise the active
 * kids of each active group that lists the user as staff. The list is put on the manager and
 * create attaches a BasicAdapter, which calls back into this activity for counts and rows. Typing
 * filters through the manager; tapping a row finishes with RESULT_OK.
 */
package profes.fotos;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.gson.Gson;
import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;
import com.victor.loading.rotate.RotateLoading;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import org.zakariya.stickyheaders.SectioningAdapter;

import profes.model.Kid;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.BasicAdapter;
import profes.util.adapters.DataSourceListener;

public class KidsSearcherActivity extends AppCompatActivity implements DataSourceListener, AdapterListener, TextWatcher
{
	/* Constantes */
	private static final String TAG = "ComposeContactsActivity";
	
	/* Manager */
	private KidsManager agent;

	/* Loadings */
	RotateLoading loading1;
	/**
	 * loading1 spins for the location query and loading2 for the group query; create stops both.
	 */
	RotateLoading loading2;

	/* UI */
	RecyclerView recyclerView;
	EditText searchBox;

	/* Adapter */
	private BasicAdapter adapter;

	/* Toolbar */
	private Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_searcher);

		/* UI SETUP */

		searchBox = (EditText)findViewById(R.id.searchBox);
		recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
		loading1 = (RotateLoading)findViewById(R.id.rotateloading1);
		loading2 = (RotateLoading)findViewById(R.id.rotateloading2);

		/* Toolbar */

		toolbar = (Toolbar)findViewById(R.id.toolbar);
		toolbar.setTitle(getResources().getString(R.string.select));
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		boolean isSearchPhotos = false;
		// Without extras isSearchPhotos stays false and the group branch runs.
		Bundle b = getIntent().getExtras();
		if (b != null ) {
			isSearchPhotos = b.getBoolean("isSearchPhotos");
		}

		// This constructor loads no local kids, so the list is empty until a worker thread below
		// assigns agent.kids.
		agent = new KidsManager(KidsSearcherActivity.this,true);

		// Rol 11 o busqueda de fotos: ninos de la sede; si no, ninos de los grupos del usuario
		if(agent.me.role == 11 || isSearchPhotos)
		{
			toolbar.setBackgroundResource(R.drawable.navigation_header);
			loading1.start();
			// setStatusBarColor exists only from Lollipop on, hence the version check.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ContextCompat.getColor(KidsSearcherActivity.this,R.color.blue_status_bar));
			}

			// Tasks.await blocks until Firestore answers, so the queries run on their own thread.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {


						/* Init Manager */
						ArrayList<Kid> list = new ArrayList<>();

						// Access a Cloud Firestore instance from your Activity
						FirebaseFirestore db = FirebaseFirestore.getInstance();

						// Active kids whose location array holds the user's location as text.
						QuerySnapshot query = Tasks.await(db.collection("Kids")
								.whereArrayContains("location", String.valueOf(agent.me.location))
								.whereEqualTo("active", true)
								.get());
						for (DocumentSnapshot document : query.getDocuments()) {
							Kid k = new Kid();

							k.id = document.getId();
							k.cc = document.getString("cc");
							k.photo = document.getString("photo");
							k.name = document.getString("name");
							k.lastname = document.getString("lastname");
							// A kid equal to one already added is skipped; equality is whatever
							// Kid.equals defines.
							if (!list.contains(k)) list.add(k);
						}
						agent.kids = list;
						// Sorting after the assignment still reorders agent.kids because both
						// names point to the same list, in Kid's natural order.
						Collections.sort(list);
						create();
					} catch (Exception e) {
						// A failure still calls create(), so the spinner stops and the list
						// shows whatever was loaded.
						e.printStackTrace();
						create();
					}
				}
			}).start();
		}
		else
		{
			toolbar.setBackgroundResource(R.drawable.navigation_reports);
			loading2.start();

			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
				Window window = getWindow();
				window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
				window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
				window.setStatusBarColor(ContextCompat.getColor(KidsSearcherActivity.this,R.color.red_4kidz));
			}
			new Thread(new Runnable() {
				@Override
				public void run() {
					try{
						ArrayList<Kid> list = new ArrayList<>();

						FirebaseFirestore db = FirebaseFirestore.getInstance();

						// First the active groups whose staff array holds the user id, then one
						// kid query per group; a kid in several groups is kept once by the
						// contains check.
						QuerySnapshot groups = Tasks.await(db.collection("Groups")
								.whereArrayContains("staff", String.valueOf(agent.me.id))
								.whereEqualTo("active", true)
								.get());

						for (DocumentSnapshot document : groups.getDocuments()) {
							QuerySnapshot query = Tasks.await(db.collection("Kids")
									.whereArrayContains("group", document.getId())
									.whereEqualTo("active", true)
									.orderBy("name")
									.get());
							for (DocumentSnapshot kidDocument : query.getDocuments()) {
								Kid k = new Kid();

								k.id = kidDocument.getId();
								k.cc = kidDocument.getString("cc");
								k.photo = kidDocument.getString("photo");
								k.name = kidDocument.getString("name");
								k.lastname = kidDocument.getString("lastname");
								if (!list.contains(k)) list.add(k);
							}
						}

						// This list is not re-sorted, so kids stay in name order within each
						// group, one group after another.
						agent.kids = list;
						create();
					} catch (Exception e) {
						e.printStackTrace();
						create();
					}
				}
			}).start();
		}


		searchBox.addTextChangedListener(this);
		dismissKeyboard();
	}

	private void create()
	{
		// The adapter is built on the worker thread; attaching it and touching views run on the UI
		// thread.
		adapter = new BasicAdapter(KidsSearcherActivity.this,KidsSearcherActivity.this);
		KidsSearcherActivity.this.runOnUiThread(new Runnable() 
    	{
			@Override
			public void run() 
			{
				try
				{
					recyclerView.setAdapter(adapter);
			        LinearLayoutManager llm = new LinearLayoutManager(KidsSearcherActivity.this.getApplicationContext());
			        llm.setOrientation(LinearLayoutManager.VERTICAL);
			        recyclerView.setLayoutManager(llm);
			        // Any change of scroll state hides the keyboard.
			        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
			        {
						@Override
						public void onScrollStateChanged(RecyclerView recyclerView, int newState) 
						{
							dismissKeyboard();
						}

						@Override
						public void onScrolled(RecyclerView recyclerView, int dx,int dy) 
						{
						}
					});
					// Both spinners are stopped whichever one was started, and also after a failed
					// load.
					loading1.stop();
					loading2.stop();
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}		
		});		
	}

	/* Dismiss Keyboard */
	
	private void dismissKeyboard()
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    	imm.hideSoftInputFromWindow(searchBox.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
	}
	
	/* Row Interface MultiSelector Adapters */
 	
	public class KidRow extends  SectioningAdapter.HeaderViewHolder implements View.OnClickListener
	{
		public TextView name;
		public CheckBox checkBox;
		private ImageView image;
		
		/**
		 * Set by onBindRow; row is the index a tap resolves through the manager.
		 */
		private int section,row;
		public KidRow(View v)
		{
			super(v);			
			name = (TextView)v.findViewById(R.id.name);		
			v.setOnClickListener(this);
			image = (ImageView)v.findViewById(R.id.onePicture);
		}
			
		/**
		 * The row goes through getKidSelected, so during a search it picks from the filtered list;
		 * the kid is returned as JSON under kid_to_bundle and the activity closes.
		 */
		@Override
		public void onClick(View v) 
		{
			/* Dismiss Keyboard */
			dismissKeyboard();
			
			//Conseguir nino seleccionado y enviarlo a la otra activity
			Kid selectedKid = agent.getKidSelected(row);

			//Pasar el nino como JSON
			Intent intent = new Intent();
			Gson gson = new Gson();
			intent.putExtra("kid_to_bundle", gson.toJson(selectedKid));

			setResult(RESULT_OK, intent);
			KidsSearcherActivity.this.finish();
		}
		
		public void setImage(String path)
		{
			// A null photo shows the blank drawable with no load attempted.
			if(path == null)
			{
				image.setImageResource(R.drawable.blank);
				image.setVisibility(View.VISIBLE);
			}
			else
			{
				loadImageAnyway(path, image);
				image.setVisibility(View.VISIBLE);
			}
		}

		private void loadImageAnyway(String params, ImageView iv) 
		{
			try
			{
				//Cargar la imagen depende de donde este ubicada
				if(params.contains("/storage/emulated/0/"))
				{
					// Paths under external storage load as files, others as URI strings; any
					// exception cancels the request and shows the blank drawable.
					Picasso
					.with(KidsSearcherActivity.this.getApplicationContext())
					.load(new File(params))
					.placeholder(R.drawable.blank)
					.error(R.drawable.blank)
					.into(iv);
				}
				else
				{
					Picasso
					.with(KidsSearcherActivity.this.getApplicationContext())
					.load(params)
					.placeholder(R.drawable.blank)
					.error(R.drawable.blank)
					.into(iv);
				}
			}catch(Exception e){Picasso.with(KidsSearcherActivity.this.getApplicationContext()).cancelRequest(iv);iv.setImageResource(R.drawable.blank);}
		}
	}
	
	/* Adapter delegado */

	@Override
	public int countSections() 
	{
		// Always one section with no header, which is why onCreateHeader returns null.
		return 1;
	}

	@Override
	public int countItemsInSection(int section) 
	{
		// Filtered size while searching, otherwise all kids.
		return agent.numberOfKidsSearcher();
	}

	@Override
	public void onBindHeader(RecyclerView.ViewHolder holder, int section) 
	{
		
	}

	@Override
	public void onBindRow(RecyclerView.ViewHolder holder, int section, int row) 
	{
		KidRow kidrow = (KidRow)holder;
		kidrow.section = section;
		kidrow.row = row;
		
		// Count and lookup both go through the manager's search state, which keeps row indexes in
		// step.
		Kid kid = agent.getKidSelected(row);
		kidrow.name.setText(kid.getName());
		kidrow.setImage(kid.getPhoto());
	}

	@Override
	public RecyclerView.ViewHolder onCreateHeader() 
	{
		return null;
	}

	@Override
	public RecyclerView.ViewHolder onCreateRow() 
	{
		LayoutInflater factory = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = factory.inflate(R.layout.cell_kid_searcher, null);
		return new KidRow(view);
	}

	/* EditText TextWatcher */

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) 
	{
		// Text typed before the load finishes is ignored because adapter is still null, and it is
		// not applied again once the list arrives.
		if(agent!=null && adapter!=null)
		{
			agent.filter(s.toString());
			// The adapter is told to refresh after agent.filter has replaced the search result.
			adapter.notifyChanges();
		}		
	}

	@Override
	public void afterTextChanged(Editable s) 
	{
		
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,int after) 
	{
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Only the up arrow closes the screen, with no result set; every item is reported as
		// handled.
		if(item.getItemId() == android.R.id.home)
		{
			finish();
		}
		return true;
	}
}
