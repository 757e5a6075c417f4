package profes.messages;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.appbar.AppBarLayout;
import com.pekiz.gsk.pekizprofes.R;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;

import manager.Manager;

import profes.database.LocalDatabase;
import profes.home.HomeAgent;
import profes.home.HomeAppbarHandler;
import profes.model.Event;
import profes.model.KGroup;
import profes.model.Kid;
import profes.model.LoggedUser;
import profes.model.User;
import profes.util.HeadersAdapter;
import profes.util.adapters.AdapterListener;
import profes.util.adapters.DataSourceListener;

public class MenuMessagesActivity extends AppCompatActivity implements DataSourceListener, AdapterListener, HomeAgent.UpdatableDashboard {

    private static final String TAG = "MenuMessagesActivity";

    private Toolbar toolbar;
    private RecyclerView recycler;

    private HeadersAdapter adapter;
    private HomeAgent agent;
    private Spinner dynamicSpinner;
    private HomeAppbarHandler appbar;
    private GridView gridKids;
    RotateLoading loading;

    private ArrayList<KGroup> myBoxes = new ArrayList<>();
    private ArrayList<KGroup> groupsBoxes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_messages);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setTitle(R.string.header_messages);
        toolbar.setBackgroundResource(R.drawable.navigation_green);

        try {
            toolbar.setNavigationIcon(R.drawable.arrow_back);
        } catch (Exception e) {
        }
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.green_dark));
        }

        agent = new HomeAgent(this);
        LoggedUser me = new LocalDatabase(this).getMe();
        KGroup group = new KGroup();
        group.id = "" + -100;
        group.name = "Mis mensajes";
        group.director = new User(me.id);
        group.color = ContextCompat.getColor(this, R.color.gray);
        myBoxes.add(group);

        if (me.hasAudit) {
            group = new KGroup();
            group.id = "" + -200;
            group.name = "Auditoría";
            group.director = new User(me.id);
            group.color = ContextCompat.getColor(this, R.color.blue_classic);
            myBoxes.add(group);
        }

        agent.subscribe(this);
        loading = (RotateLoading) findViewById(R.id.loading);
        recycler = (RecyclerView) findViewById(R.id.recycler_view);
        adapter = new HeadersAdapter(this, this);
        recycler.setAdapter(adapter);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(RecyclerView.VERTICAL);
        recycler.setLayoutManager(llm);
        loading.start();
        checkReloads();
        agent.reloadStaffData();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void checkReloads() {
        try {
            agent.checkGroupsUpdates(this);
        } catch (Exception e) {
        }
    }

    private void initAppbar() {
        if (appbar == null) {
            try {
                appbar = new HomeAppbarHandler((AppBarLayout) findViewById(R.id.appbar));
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        onShowFragment();
    }

    private void onShowFragment() {
        if (appbar != null) {
            appbar.update(false, getResources().getString(R.string.header_messages));
        }
        checkReloads();
        try {
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void loadedEvents(ArrayList<Event> events) {

    }

    @Override
    public void finishLoader() {

    }

    @Override
    public void loadedAttendance(ArrayList<Kid> missingKids, boolean everybodyHere) {

    }

    @Override
    public int countSections() {
        return 2;
    }

    @Override
    public int countItemsInSection(int section) {
        switch (section) {
            case 0:
                return myBoxes.size();
            case 1:
                return groupsBoxes.size();
        }

        return 0;
    }

    @Override
    public void onBindRow(RecyclerView.ViewHolder row, int section, int position) {
        InboxRow inboxRow = (InboxRow) row;
        inboxRow.section = section;
        inboxRow.row = position;
        ArrayList<KGroup> boxes = groupsBoxes;
        if (section == 0) {
            boxes = myBoxes;
        }
        KGroup box = boxes.get(position);
        inboxRow.title.setText(box.name);
        inboxRow.changeColor(box.color);
        if (Manager.getInstance().allUnread.get(String.valueOf(box.id)) != null) {
            inboxRow.count.setText("" + Manager.getInstance().allUnread.get(String.valueOf(box.id)));
        } else {
            inboxRow.count.setText("");
        }

        if (box.id.equals(String.valueOf(-200))) {
            if (Manager.getInstance().allUnread.get(String.valueOf(-200)) != null) {
                inboxRow.count.setText("" + Manager.getInstance().allUnread.get(String.valueOf(-200)));
            } else {
                inboxRow.count.setText("");
            }
        }
        if (position == (countItemsInSection(section) - 1)) {
            inboxRow.separator.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onBindHeader(RecyclerView.ViewHolder row, int section) {
        HeaderRow headerRow = (HeaderRow) row;
        if (section == 0) {
            headerRow.title.setText("");
            headerRow.contentLayout.setVisibility(View.GONE);
        } else {
            headerRow.title.setText("Bandeja de entrada del Staff");
            headerRow.contentLayout.setVisibility(groupsBoxes.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeader() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.cell_color_header, null);
        HeaderRow header = new HeaderRow(view);
        header.title.setTextColor(Color.BLACK);
        return header;

    }

    @Override
    public RecyclerView.ViewHolder onCreateRow() {
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = li.inflate(R.layout.cell_messages_box_2, null);
        return new InboxRow(view);
    }

    @Override
    public void loadedGroups(ArrayList<KGroup> groups) {
        Log.i(TAG, "loadedGroups([" + groups.size() + "])");
        if (groups.size() > 0) {
            myBoxes.clear();
            groupsBoxes.clear();
            for (KGroup group : groups) {
                // Numeric negative ids are the user's own boxes; everything else is a staff group
                if (isNumber(group.id) && Integer.parseInt(group.id) < 0) {
                    switch (Integer.parseInt(group.id)) {
                        case -100:
                            group.color = ContextCompat.getColor(this, R.color.gray);
                            break;
                        case -200:
                            group.color = ContextCompat.getColor(this, R.color.blue_classic);
                            break;
                    }
                    myBoxes.add(group);
                } else {
                    groupsBoxes.add(group);
                }
            }
        }

        try {
            runOnUiThread(() -> {
                if (!groupsBoxes.isEmpty()) {
                    loading.stop();
                }
                adapter.notifyChanges();
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean isNumber(String s) {
        boolean isValidInteger = false;
        try {
            Integer.parseInt(s);
            isValidInteger = true;
        } catch (NumberFormatException ex) {

        }

        return isValidInteger;
    }

    public class HeaderRow extends RecyclerView.ViewHolder {

        public TextView title;
        public View contentLayout;

        public HeaderRow(@NonNull View v) {
            super(v);
            contentLayout = v.findViewById(R.id.contentLayout);
            title = (TextView) v.findViewById(R.id.title);
        }
    }

    public class InboxRow extends RecyclerView.ViewHolder implements View.OnClickListener {

        public TextView title;
        public ImageView icon;
        public TextView count;
        public View separator;

        private int section;
        private int row;

        private GradientDrawable bgShape;

        public InboxRow(@NonNull View v) {
            super(v);
            icon = (ImageView) v.findViewById(R.id.icon);
            icon.setColorFilter(ContextCompat.getColor(getApplicationContext(), com.soldaro.pencillib.R.color.white), PorterDuff.Mode.SRC_IN);
            title = (TextView) v.findViewById(R.id.title);
            count = (TextView) v.findViewById(R.id.count);
            separator = v.findViewById(R.id.separator);
            v.setOnClickListener(this);
        }

        public void changeColor(int colorInt) {
            Drawable bgShape = this.icon.getBackground().mutate();
            if (bgShape instanceof ShapeDrawable) {
                Paint paintCircle = ((ShapeDrawable) bgShape).getPaint();
                paintCircle.setColor(colorInt);
            } else if (bgShape instanceof GradientDrawable) {
                ((GradientDrawable) bgShape).setColor(colorInt);
            } else if (bgShape instanceof ColorDrawable) {
                ((ColorDrawable) bgShape).setColor(colorInt);
            } else {
                this.icon.setBackgroundColor(colorInt);
            }
        }

        @Override
        public void onClick(View view) {
            String boxTitle;
            ArrayList<KGroup> boxes = groupsBoxes;
            if (section == 0) {
                boxes = myBoxes;
            }
            KGroup group = boxes.get(row);
            if (group.id.equals(String.valueOf(-100))) {
                boxTitle = "Mis mensajes";
            } else if (group.id.equals(String.valueOf(-200))) {
                boxTitle = "Auditoría";
            } else {
                boxTitle = group.director.getName();
            }
            int mailUser = group.director.id;
            Intent intent = new Intent(getApplicationContext(), MailTabsActivity.class);
            intent.putExtra("title", boxTitle);
            intent.putExtra("mailuser", mailUser);
            intent.putExtra("bundleGroup", group.id);
            startActivity(intent);
        }
    }
}
