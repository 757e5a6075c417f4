/*
 * Shows a mailbox as a pager of message lists, with one MessagesFragment per box, set up from the
 * extras of the launching intent. onCreate reads those extras and decides whether the box is the
 * user's own, an audit box or a search result. It then styles the bars and builds the pages in
 * configAdapter before starting the contacts preload, so every page is already in contactsNeeder
 * when the preload callback reaches it. Compose state is kept on the Manager singleton, which
 * onClick resets before opening the composer. Tabs carry icons only, and recolorTabs tints them
 * whenever a tab is selected.
 */
package profes.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.miguelcatalan.materialsearchview.MaterialSearchView;
import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import manager.Manager;

import profes.database.LocalDatabase;
import profes.messages.compose.ComposeActivity;
import profes.messages.helpers.ContactsAgent;
import profes.messages.mail.MessagesFragment;
import profes.model.LoggedUser;
import profes.util.DefaultCallback;
import profes.util.LockableViewPager;

public class MailTabsActivity extends AppCompatActivity implements View.OnClickListener,
		MaterialSearchView.OnQueryTextListener, ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

	private FloatingActionButton composeButton;
	private LockableViewPager viewPager;
	/**
	 * Icon resources indexed by box: inbox, outbox, drafts and archives. configAdapter picks them
	 * by index, so a box that is skipped leaves its icon unused.
	 */
	private int[] tabIcons = {
			R.drawable.inbox_icon_tab,
			R.drawable.outbox_icon_tab,
			R.drawable.draft_icon_tab,
			R.drawable.archives_icon_tab
	};
	private MailTabsAdapter adapter;
	private Toolbar toolbar;
	private MaterialSearchView searchBox;
	private String title, search;
	private int userId;
	private String groupId;
	private boolean isAudit;
	private static final String TAG = "MailTabsActivity";
	private LoggedUser me;
	private TabLayout tabLayout;
	private boolean isMymail;

	/**
	 * Pages waiting for the contacts preload. configAdapter fills this list, and the
	 * preloadContacts callback walks it in insertion order.
	 */
	private LinkedList<FinishContactsPreloader> contactsNeeder = new LinkedList<>();
	private Animation hideAnimation, showAnimation;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mail_tabs);
		// Resets the shared message limit to its starting value each time the screen is created,
		// so a value left by an earlier visit does not carry over.
		Manager.getInstance().LIMIT_MESSAGES = Manager.getInstance().LIMIT_MESSAGES_INIT_VALUE;

		// Runs before ContactsAgent.INSTANCE is first used below, in getMe and preloadContacts.
		ContactsAgent.init(this);
		Bundle extras = getIntent().getExtras();

		title = extras.getString("title");

		// onQueryTextSubmit sets searchtext and init does not, so from init search stays null and
		// the normal mailbox layout is built.
		try { search = extras.getString("searchtext"); }
		catch (Exception _ex) { }

		userId = extras.getInt("mailuser");

		groupId  = extras.getString("bundleGroup");
		// group -200 is the audit mailbox
		isAudit = String.valueOf(-200).equals(groupId);

		// myID is held as a string, so the int extra is compared as text. On a match the box is
		// the user's own, and userId is swapped for the current contact's id, which enables
		// compose and the drafts tab.
		if (String.valueOf(userId).equals(Manager.getInstance().myID)) {
			userId = ContactsAgent.INSTANCE.getMe().id;
			isMymail = true;
		}

		// setStatusBarColor exists only from API 21 on, so older devices keep the default status
		// bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window w = getWindow();
			w.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

			w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			w.setStatusBarColor(ContextCompat.getColor(this, !isAudit ? R.color.green_dark : R.color.blue_classic));
		}

		hideAnimation = AnimationUtils.loadAnimation(this, R.anim.hide);
		showAnimation = AnimationUtils.loadAnimation(this, R.anim.show_slow);

		composeButton = (FloatingActionButton) findViewById(R.id.composeButton);
		composeButton.setOnClickListener(this);

		viewPager = (LockableViewPager) findViewById(R.id.pager_messages);
		// Pages change only through tab taps handled in onTabSelected, not by swiping.
		viewPager.setSwipeable(false);

		toolbar = (Toolbar) findViewById(R.id.toolbar);

		tabLayout = (TabLayout) findViewById(R.id.tabs);

		// The search view is wired only for a normal, non-search box. onCreateOptionsMenu tests
		// the same condition before touching searchBox, which otherwise stays null.
		if ( !isAudit && search == null ) {
			searchBox = (MaterialSearchView) findViewById(R.id.searchBox);

			searchBox.setOnSearchViewListener(new MaterialSearchView.SearchViewListener() {

				@Override
				public void onSearchViewShown() {
					// Hides the compose button while the search view covers the toolbar and brings
					// it back when the view closes.
					composeButton.startAnimation(hideAnimation);
				}

				@Override
				public void onSearchViewClosed() {
					composeButton.startAnimation(showAnimation);
				}
			});

		}

		toolbar.setTitle(title);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setBackgroundResource(!isAudit ? R.drawable.navigation_green : R.drawable.navigation_blue);

		try {
			toolbar.setNavigationIcon(R.drawable.arrow_back);
		} catch (Exception _ex) { }

		tabLayout.addOnTabSelectedListener(this);

		// Tabs are created from the adapter that configAdapter sets later. getPageTitle returns an
		// empty string, so the tabs show only the icons that recolorTabs fills in.
		tabLayout.setupWithViewPager(viewPager);

		// With the tab strip hidden and swiping off, audit and search screens stay on the first
		// page.
		if (isAudit || search != null)
			tabLayout.setVisibility(View.GONE);

		// Only the user's own box offers composing.
		if (!isMymail) { composeButton.hide(); }

		configAdapter();
		viewPager.addOnPageChangeListener(this);

		updateBadges();

		// Called after configAdapter, so contactsNeeder already holds every page when the callback
		// runs.
		preloadContacts();

		new MessagesManager().checkAudit();

		// me is loaded here and read in onResume, which runs after onCreate.
		me = new LocalDatabase(this).getMe();
	}

	/**
	 * Clears the compose state kept on the Manager singleton and sets its two flags back to true,
	 * so a new message starts empty.
	 */
	private void nullMe() {
		Manager.getInstance().savedDoc.clear();
		Manager.getInstance().savedContact = null;
		Manager.getInstance().excludeContacts.clear();
		Manager.getInstance().recipientsToShow.clear();
		Manager.getInstance().idsToSendMail.clear();
		Manager.getInstance().justOnce = true;
		Manager.getInstance().isAllSelected  = true;
		Manager.getInstance().myArrDocRefMsg.clear();
		Manager.getInstance().myDocRefMsgInbox = null;
	}

	/**
	 * Pager adapter over a list of pages. mFragmentTitleList holds each page's icon resource at
	 * the same index as the page.
	 */
	public class MailTabsAdapter extends FragmentPagerAdapter {
		private final List<Fragment> mFragmentList = new ArrayList<>();
		private final List<Integer> mFragmentTitleList = new ArrayList<>();
		private FragmentTransaction ft;

		public MailTabsAdapter(FragmentManager fm, FragmentTransaction _ft) {
			super(fm);
			ft = _ft;
		}

		public void addFragment(Fragment fragment, Integer icon) {
			mFragmentList.add(fragment);
			mFragmentTitleList.add(icon);
			notifyDataSetChanged();
		}

		public void addFragment(Fragment fragment) {
			mFragmentList.add(fragment);
		}

		@Override
		public Fragment getItem(int position) {
			return mFragmentList.get(position);
		}

		@Override
		public int getCount() {
			return mFragmentList.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return "";
		}
	}

	/**
	 * Builds the pages in a fixed order: first box 0 (box 5 for audit, or a search result), then
	 * outbox box 1, then drafts box 3 for own mail only, then archives box 2. Audit gets only the
	 * first page. For another user's normal box this gives three pages with icons 0, 1 and 3, so
	 * tab index 2 shows the archives icon.
	 */
	public void configAdapter() {
		adapter = new MailTabsAdapter(getSupportFragmentManager(), getSupportFragmentManager().beginTransaction());
		FragmentManager fm = getSupportFragmentManager();

		MessagesFragment mifi = null;
		MessagesFragment mofi = null;
		MessagesFragment mdfi = null;
		MessagesFragment aui = null;

		if (search != null) {
			mifi = new MessagesFragment();
			mifi.setArguments(MessagesFragment.bundleToSearch(userId, search));
		} else {
			fm.executePendingTransactions();
			FragmentTransaction ft = fm.beginTransaction();
			mifi = new MessagesFragment();
			mifi.setArguments(MessagesFragment.bundleForBoxes(userId, isAudit ? 5 : 0));
			ft.commit();
		}

		if (!isAudit) {
			mofi = new MessagesFragment();
			mofi.setArguments(MessagesFragment.bundleForBoxes(userId, 1));

			if (isMymail) {
				mdfi = new MessagesFragment();
				mdfi.setArguments(MessagesFragment.bundleForBoxes(userId, 3));
			}

			aui = new MessagesFragment();
			aui.setArguments(MessagesFragment.bundleForBoxes(userId, 2));
		}

		// Each page that is built is registered for the contacts preload before the adapter gets
		// it.
		if (mifi != null) { contactsNeeder.add(mifi); }
		if (mofi != null) { contactsNeeder.add(mofi); }
		if (mdfi != null) { contactsNeeder.add(mdfi); }
		if (aui != null) { contactsNeeder.add(aui); }

		if (mifi != null) { adapter.addFragment(mifi, tabIcons[0]); }
		if (mofi != null) { adapter.addFragment(mofi, tabIcons[1]); }
		if (mdfi != null) { adapter.addFragment(mdfi, tabIcons[2]); }
		if (aui != null) { adapter.addFragment(aui, tabIcons[3]); }

		// Setting the adapter here makes the TabLayout, already linked in onCreate, create one tab
		// per page.
		viewPager.setAdapter(adapter);
	}

	private void updateBadges() {
		try {
			tabLayout.getTabAt(2);
		} catch (Exception _ex) { _ex.printStackTrace(); }
	}

	private void preloadContacts() {
		// Forwards the same success flag and the agent to each registered page in the order the
		// pages were added; the result object is ignored.
		ContactsAgent.INSTANCE.preloadContacts(new DefaultCallback() {
			@Override
			public void onFinishProcess(boolean success, Object result) {
				for (FinishContactsPreloader fcp: contactsNeeder) {
					fcp.onFinishContactsPreload(success, ContactsAgent.INSTANCE);
				}
			}
		});
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);

		if (!isAudit && search == null) {
			MenuItem item = menu.findItem(R.id.search_menu);
			// The search item is shown in the toolbar and is handed to searchBox, which
			// controls it.
			item.setVisible(true);
			searchBox.setMenuItem(item);
			searchBox.setOnQueryTextListener(this);
		}

		return true;
	}

	@Override
	public void onPageSelected(int position) {
		Log.i(TAG, "Change to tab: " + position);
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		// A submitted query opens a new instance of this screen for the same user, with searchtext
		// set and no bundleGroup. That screen is therefore built as a non-audit search screen with
		// hidden tabs.
		Intent messageList = new Intent(MailTabsActivity.this, MailTabsActivity.class);

		messageList.putExtra("searchtext", query);
		messageList.putExtra("title", "Búsqueda");
		messageList.putExtra("mailuser", userId);

		startActivity(messageList);
		return false;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
		}

		// Every item is reported as handled, but only Home acts, by closing the screen.
		return true;
	}

	@Override
	public void onClick(View _v) {
		if (_v.getId() == R.id.composeButton) {
			// A fresh list is put in place, and nullMe then clears the rest of the compose state
			// before the composer opens.
			Manager.getInstance().myArrDocRefMsg = new ArrayList<>();

			nullMe();

			Intent composeActivity = new Intent(MailTabsActivity.this, ComposeActivity.class);
			composeActivity.putExtra("type", 100);
			startActivity(composeActivity);
		}
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}

	@Override
	protected void onResume() {
		super.onResume();

		try {
			// Closes the screen when the messages module cannot be used now, unless the user's
			// role is 1 or 2. Any exception is printed and the screen stays open.
			if (!ContactsAgent.INSTANCE.getDatabase().canUseMessagesModule()
					&& me.role != 1 && me.role != 2) {
				Toast.makeText(this, R.string.not_time_to_send_messaes, Toast.LENGTH_LONG).show();
				finish();
			}
		} catch (Exception _ex) { _ex.printStackTrace(); }


	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
		Log.i(TAG, "Selected: " + tab.getPosition());
		// Passing false jumps straight to the page without animation. Recoloring comes after, so
		// the new current item gets the white tint.
		viewPager.setCurrentItem(tab.getPosition(), false);
		recolorTabs();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Turns off state saving for the pager before finishing, so its state is not saved along
		// with the activity's views.
		viewPager.setSaveFromParentEnabled(false);
		finish();
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {

	}

	/**
	 * The icon for the current page is tinted white and every other icon green. A tab that has no
	 * icon gets the one its page was added with.
	 */
	private void recolorTabs() {
		// Tabs and pages share positions, so position i picks both the page's icon from the
		// adapter and the check against the current item. A failure on one tab is printed, and the
		// remaining tabs are still tinted.
		for (int i = 0; i < tabLayout.getTabCount(); i++) {
			try {
				TabLayout.Tab tabAt = tabLayout.getTabAt(i);

				if (tabAt.getIcon() == null) {
					tabAt.setIcon(adapter.mFragmentTitleList.get(i));
				}

				if (i == viewPager.getCurrentItem()) {
					tabAt.getIcon().setColorFilter(ContextCompat.getColor(this, com.soldaro.pencillib.R.color.white), PorterDuff.Mode.SRC_IN);
				} else {
					tabAt.getIcon().setColorFilter(getResources().getColor(R.color.green_selected_strong), PorterDuff.Mode.SRC_IN);
				}
			} catch (Exception _ex) { _ex.printStackTrace(); }
		}
	}

	/**
	 * Builds the intent this activity expects, holding the mailbox user, toolbar title and group
	 * under the keys onCreate reads. No search text is set, so a normal mailbox opens.
	 */
	public static Intent init(Context ctx, int userId, String title, String groupId) {
		Intent intent = new Intent(ctx, MailTabsActivity.class);
		intent.putExtra("mailuser", userId);
		intent.putExtra("title", title);
		intent.putExtra("bundleGroup", groupId);
		return intent;
	}
}
