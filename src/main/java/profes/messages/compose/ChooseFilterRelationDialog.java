/*
 * Shows a dialog listing each distinct relation found among the Manager singleton's parent
 * contacts, with how many contacts share it, and hands the checked relations to a listener when
 * the accept button is tapped. The constructor builds the views and attaches a RelationAdapter,
 * then computes the list on a background thread and posts it to the adapter on the UI thread, so
 * the list is empty until that finishes. Selection state lives only in the adapter, and onClick
 * reads it from there.
 */
package profes.messages.compose;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;
import java.util.Collections;

import manager.Manager;

import profes.database.LocalDatabase;
import profes.model.FilterRelation;
import profes.model.ParentContactNew;

public class ChooseFilterRelationDialog extends Dialog implements View.OnClickListener {

    private RelationAdapter.DismissListener dismissListener;
    private RelativeLayout aceptBtn;
    private RecyclerView recycler;

    private RelationAdapter adapter;

    public ChooseFilterRelationDialog(@NonNull Activity context, RelationAdapter.DismissListener dismissListener) {
        super(context);
        // Window features must be requested before setContentView adds content, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_select_relation);

        new LocalDatabase(context).getMe();
        this.dismissListener = dismissListener;
        aceptBtn = (RelativeLayout) findViewById(R.id.aceptBtn);
        recycler = (RecyclerView) findViewById(R.id.recycler);
        adapter = new RelationAdapter(context, dismissListener);
        recycler.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(adapter);

        aceptBtn.setVisibility(View.VISIBLE);
        aceptBtn.setOnClickListener(this);

        // Build the relation list with per-relation counts off the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Collects distinct relation names in first-seen order, then counts each name
                    // in a second pass; for contacts Mother, Father, Mother this gives Mother (2)
                    // and Father (1).
                    ArrayList<String> relationsNames = new ArrayList<>();
                    ArrayList<FilterRelation> relations = new ArrayList<>();
                    for (ParentContactNew pn : Manager.getInstance().parentContactNews) {
                        if (!relationsNames.contains(pn.getRelation())) {
                            relationsNames.add(pn.getRelation());
                        }
                    }

                    for (String relationName : relationsNames) {
                        FilterRelation relation = new FilterRelation();
                        relation.title = relationName;
                        for (ParentContactNew pn : Manager.getInstance().parentContactNews) {
                            // If any contact's relation is null this throws, the catch below logs
                            // it, and the adapter keeps its empty list.
                            if (pn.getRelation().equals(relationName)) {
                                relation.total++;
                            }
                        }
                        relations.add(relation);
                    }
                    // String.compareTo is case-sensitive, so uppercase titles sort before
                    // lowercase ones; the example above ends up as Father (1), Mother (2).
                    Collections.sort(relations, (o1, o2) -> o1.title.compareTo(o2.title));
                    // The adapter is changed only on the UI thread because RecyclerView adapters
                    // must be updated from the main thread.
                    context.runOnUiThread(() -> adapter.setRelations(relations));
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.aceptBtn) {
            // Passes the adapter's own selection list, not a copy, and does not dismiss the dialog
            // itself.
            dismissListener.onDismissRelationSelector(adapter.getRelationsSelected());
        }
    }
}
