/*
 * Shows the active parent contacts of one kid, read from the Firestore "Parents" collection by the
 * kid id passed in the fragment arguments. When the query succeeds, each document becomes a
 * ParentContact in the shared parents list. Only then are the recycler, ParentsAdapter and the
 * bounce animation set up. Each ParentRow shows one contact with call and message buttons. A tap
 * records the button and plays the shared bounce animation on its icon, and the dial or compose
 * action runs only when that animation ends.
 */
package profes.directory;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.chauthai.overscroll.RecyclerViewBouncy;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.pekiz.gsk.pekizprofes.R;

import java.util.ArrayList;

import profes.database.LocalDatabase;
import profes.messages.compose.ComposeActivity;
import profes.model.ParentContact;
import profes.tools.Permissions;

public class ParentsFragment extends Fragment {

    private static final String TAG = "ParentsFragment";

    private RecyclerViewBouncy recycler;
    private RecyclerView.Adapter adapter;

    /**
     * One animation instance is shared by every row. Each tap points its listener at the tapped
     * row, so the end callback goes to the row tapped last.
     */
    private Animation bounceAnimation;

    /**
     * Replaced as a whole by each successful query and read by ParentsAdapter by position. It
     * stays null until the first success, which is why the adapter is attached only after the list
     * is filled.
     */
    private ArrayList<ParentContact> parents;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_recycler_standalone, container, false);

        // The fragment must be created with arguments holding "id", because a null bundle throws
        // here. String.valueOf turns a missing id into the text "null", which then becomes the
        // query value.
        final Bundle bundle = getArguments();
        final String kidId = bundle.getString("id");
        final String title = bundle.getString("title");
        Log.i(TAG, "Title: " + title);

        new LocalDatabase(getContext());


        final FirebaseFirestore ff = FirebaseFirestore.getInstance();
        // Matches parents whose "kid" array contains this id and whose "active" flag is true. The
        // result arrives asynchronously, after onCreateView has already returned the still empty
        // view.
        ff.collection("Parents")
                .whereArrayContains("kid", String.valueOf(kidId))
                .whereEqualTo("active", true)
                .get()
                .addOnSuccessListener(documentSnapshots -> {

                    // A fresh list is built for each result, so a repeated success does not append
                    // duplicates.
                    parents = new ArrayList<>();
                    ParentContact parent;
                    try {
                        DocumentSnapshot parentColumns;
                        for (DocumentSnapshot ds : documentSnapshots.getDocuments()) {
                            parentColumns = ds;
                            parent = new ParentContact();
                            // Document ids must be numeric. A document with a non-numeric id is
                            // skipped, and the rest of the list is still shown.
                            try {
                                parent.user = Integer.parseInt(parentColumns.getId());
                            } catch (NumberFormatException nfe) {
                                Log.w(TAG, "Skipping parent with non-numeric id: " + parentColumns.getId());
                                continue;
                            }
                            // Missing fields come back as null. bindWith and the call check in
                            // onAnimationEnd both accept a null phone.
                            parent.name = parentColumns.getString("name");
                            parent.lastname = parentColumns.getString("lastname");
                            parent.relation = parentColumns.getString("relation");
                            parent.phone = parentColumns.getString("cellphone");
                            parent.email = parentColumns.getString("email");


                            parents.add(parent);
                        }

                        // The recycler is wired only here, once the list is complete, so the
                        // adapter never reads a partly built or null list.
                        recycler = (RecyclerViewBouncy) view.findViewById(R.id.recycler_view);
                        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
                        manager.setOrientation(RecyclerView.VERTICAL);
                        recycler.setLayoutManager(manager);

                        adapter = new ParentsAdapter();
                        recycler.setAdapter(adapter);

                        // Loaded in the same block as the adapter, so it exists before any row can
                        // be tapped.
                        bounceAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.bounce_2);

                    } catch (Exception e) {
                        // Any failure while building the list or wiring the view is only printed,
                        // and the screen then shows no rows.
                        e.printStackTrace();
                    }

                })
                .addOnFailureListener(Throwable::printStackTrace);

        return view;
    }

    public class ParentsAdapter extends RecyclerView.Adapter<ParentRow> {

        @Override
        public ParentRow onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.cell_parent_2, null);

            return new ParentRow(view, getActivity());
        }

        @Override
        public void onBindViewHolder(ParentRow holder, int position) {
            Log.i(TAG, "Position: " + position);
            // bindWith also stores the contact in the holder, so a recycled row's buttons act on
            // the contact at its current position.
            holder.bindWith(parents.get(position));
        }

        @Override
        public int getItemCount() {
            return parents.size();
        }
    }

    /**
     * One holder per visible row. It fills in a contact's texts and turns taps on the call and
     * message buttons into a bounce followed by the action.
     */
    public class ParentRow extends RecyclerView.ViewHolder implements View.OnClickListener, Animation.AnimationListener {

        private TextView relation, name, phone;
        private ImageView phoneImage, messageImage;

        private LinearLayout callButton, messageButton;

        private Activity activity;
        private ParentContact parent;

        /**
         * Id of the last tapped button. onAnimationEnd reads it to choose between calling and
         * messaging.
         */
        private int action;

        /**
         * Digit strings that isPhone looks for.
         */
        private final String[] numbers = new String[]{"1", "2", "3", "4", "5", "6", "7", "8", "9", "0",};

        public ParentRow(View itemView, Activity activity) {
            super(itemView);

            this.activity = activity;

            relation = (TextView) itemView.findViewById(R.id.relation);
            name = (TextView) itemView.findViewById(R.id.name);
            phone = (TextView) itemView.findViewById(R.id.phone);

            phoneImage = (ImageView) itemView.findViewById(R.id.phoneImage);
            messageImage = (ImageView) itemView.findViewById(R.id.messageImage);

            callButton = (LinearLayout) itemView.findViewById(R.id.callButton);
            messageButton = (LinearLayout) itemView.findViewById(R.id.messageButton);

            callButton.setOnClickListener(this);
            messageButton.setOnClickListener(this);
        }

        public void bindWith(ParentContact parent) {
            this.parent = parent;

            relation.setText(parent.relation);
            name.setText(parent.getName());
            // The call button becomes INVISIBLE rather than GONE, so it keeps its space and the
            // row layout does not shift. Invisible views also receive no taps.
            if (isPhone(parent.phone)) {
                phone.setText(parent.phone);
                callButton.setVisibility(View.VISIBLE);
            } else {
                phone.setText(R.string.no_tiene_celular);
                callButton.setVisibility(View.INVISIBLE);
            }
        }

        /**
         * True when the text is longer than three characters and holds at least one digit. For
         * example, "9 123" passes, "123" fails on length, and "none" fails for lack of a digit.
         */
        private boolean isPhone(String phoneNumber) {
            if (phoneNumber != null && phoneNumber.length() > 3) {
                for (String number : numbers) {
                    if (phoneNumber.contains(number)) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void changeColor(ImageView imageView, int color) {
            Drawable drawable = imageView.getBackground();
            if (drawable instanceof ShapeDrawable) {
                ((ShapeDrawable) drawable).getPaint().setColor(color);
            } else if (drawable instanceof GradientDrawable) {
                ((GradientDrawable) drawable).setColor(color);
            } else if (drawable instanceof ColorDrawable) {
                ((ColorDrawable) drawable).setColor(color);
            } else {
                imageView.setBackgroundColor(color);
            }
        }

        @Override
        public void onClick(View v) {
            // The tapped id is saved before the animation starts, because the action itself runs
            // only in onAnimationEnd.
            action = v.getId();
            // Setting the listener on each tap points the shared animation back at this row.
            bounceAnimation.setAnimationListener(this);

            switch (v.getId()) {
                case R.id.callButton: {
                    phoneImage.startAnimation(bounceAnimation);
                    break;
                }

                case R.id.messageButton: {
                    messageImage.startAnimation(bounceAnimation);
                    break;
                }
            }
        }

        private void requestCallingPermission() {
            String permission = android.Manifest.permission.CALL_PHONE;
            Permissions.validatePermisions(activity, permission);
        }

        @Override
        public void onAnimationStart(Animation animation) {

        }

        @Override
        public void onAnimationEnd(Animation animation) {
            switch (action) {
                case R.id.callButton: {
                    // Besides null, the empty string, "0" and a single space count as no number,
                    // so a tap then does nothing.
                    if (parent.phone != null && !parent.phone.equals("") && !parent.phone.equals("0") && !parent.phone.equals(" ")) {
                        startPhoneCall();
                    }
                    break;
                }

                case R.id.messageButton: {
                    // initWithRecipient builds the composer Intent from the host activity and this
                    // contact. The new ComposeActivity object serves only to reach that method.
                    ComposeActivity activity = new ComposeActivity();
                    this.activity.startActivity(activity.initWithRecipient(this.activity, parent));

                    break;
                }
            }
        }

        @Override
        public void onAnimationRepeat(Animation animation) {

        }

        private void startPhoneCall() {
            // Every character except digits and the plus is stripped. For example, "+56 9
            // 1234-5678" becomes "+56912345678".
            String phoneNumber = parent.phone.replaceAll("[^\\d+]", "");

            // ACTION_DIAL opens the dialer with the number filled in, and the user still places
            // the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:" + phoneNumber));
            try {
                // This is the enclosing fragment's startActivity, reached from the inner class.
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(getContext(), getString(R.string.could_not_make_phone_call), Toast.LENGTH_SHORT).show();
            } catch (java.lang.SecurityException security) {
                // A SecurityException leads to a CALL_PHONE permission request through
                // Permissions.
                requestCallingPermission();
            } catch (Exception e) {//error en numero celular o se necesita permisos
                // Any other failure shows the same message as a missing dialer and also asks for
                // the permission.
                Toast.makeText(getContext(), getString(R.string.could_not_make_phone_call), Toast.LENGTH_SHORT).show();
                requestCallingPermission();
            }
        }
    }

}
