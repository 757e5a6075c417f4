/*
 * Shows one mailbox's message list, picked by the "mailbox" argument, and lets the user open,
 * archive or delete messages. onCreateView reads the arguments, builds a MessagesAgent that loads
 * the messages, and wires the RecyclerView to a MessagesAdapter fed by that agent. The agent
 * reports back through gotMessages, which switches to the UI thread to stop the spinners, set the
 * empty state and refresh the list. Tapping a row goes to openMessage, which hands the chosen
 * message to the reader or composer through fields on the shared Manager singleton. Box 0 adds
 * All/Unread tabs, and the selected tab chooses what each reload asks for.
 */
package profes.messages.mail;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.tabs.TabLayout;
import com.hudomju.swipe.SwipeToDismissTouchListener;
import com.hudomju.swipe.adapter.RecyclerViewAdapter;
import com.pekiz.gsk.pekizprofes.R;
import com.victor.loading.rotate.RotateLoading;

import java.util.ArrayList;

import manager.Manager;

import pencil.logger.Logger;

import profes.database.BadgesHelper;
import profes.messages.FinishContactsPreloader;
import profes.messages.MessagesManager;
import profes.messages.compose.ComposeActivity;
import profes.messages.helpers.ContactsAgent;
import profes.messages.helpers.MessageReceiver;
import profes.messages.helpers.MessagesAgent;
import profes.messages.reader.MReaderActivity;
import profes.model.Message;
import profes.util.DefaultCallback;
import profes.util.EndlessScrollListener;
import profes.util.RecyclerTouchListener;

/**
 * Acts as the agent's callback target (MessageReceiver, FinishContactsPreloader) and as the
 * listener for its own list taps and tab changes, so one instance handles UI events and load
 * results together.
 */
public class MessagesFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener, FinishContactsPreloader, MessageReceiver,
        RecyclerTouchListener.OnItemClickListener, TabLayout.OnTabSelectedListener {

    private static final String TAG = "MessagesFragment";
    /**
     * Both spinners are started in onCreateView, with only one left visible: auditLoading when box
     * is 5, loading otherwise.
     */
    RotateLoading loading, auditLoading;
    public MessagesAdapter adapter_message;
    public MessagesAgent agent;
    private RecyclerView recycler;
    /**
     * Set while a tapped message's reference is being fetched, so a second tap cancels instead of
     * opening a second reader.
     */
    private boolean isLoading;
    private Logger logger;
    /**
     * String resource shown by setEmptyBox; it must be assigned before each setEmptyBox call
     * because that method reads this field rather than a parameter.
     */
    private int emptyMessageCode;
    private SwipeToDismissTouchListener swipeToDismiss;
    /**
     * Mailbox number from the "mailbox" argument; 0 when no arguments are given.
     */
    private int box;
    private String search;
    private EndlessScrollListener endlessScrollListener;
    private TabLayout tabLayout;
    /**
     * True when the second (unread) tab of box 0 is selected; passed to every agent.loadBoxes call
     * after the first.
     */
    private boolean showingUnread;
    private View emptyState;
    private TextView emptyStateMessage;
    private ImageView emptyStateImage;
    Boolean noReload = true;

    /**
     * Builds arguments for a plain mailbox view, with the keys onCreateView reads back.
     */
    public static Bundle bundleForBoxes(final int userId, final int box) {
        final Bundle bundle = new Bundle();
        bundle.putInt("mailbox", box);
        bundle.putInt("mailuser", userId);
        return bundle;
    }

    /**
     * Search results always use mailbox 4, the only box for which onCreateView reads "searchtext".
     */
    public static Bundle bundleToSearch(final int userId, final String search) {
        final Bundle bundle = new Bundle();
        bundle.putInt("mailbox", 4);
        bundle.putInt("mailuser", userId);
        bundle.putString("searchtext", search);
        return bundle;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View fragment = inflater.inflate(R.layout.fragment_messages, container, false);
        setUserVisibleHint(false);

        final Bundle fragmentArgs = getArguments();

        if (fragmentArgs != null)
            box = fragmentArgs.getInt("mailbox");

        if (box == 4 && fragmentArgs != null)
            search = fragmentArgs.getString("searchtext");

        tabLayout = fragment.findViewById(R.id.readTabs);
        if (box == 0) {
            final String unreadString = getString(R.string.unread);
            tabLayout.addTab(tabLayout.newTab().setText(getString(R.string.all)));
            tabLayout.addTab(tabLayout.newTab().setText(unreadString));
            tabLayout.addOnTabSelectedListener(this);
        } else {
            tabLayout.setVisibility(View.GONE);
            showingUnread = false;
        }

        // With no arguments the user id defaults to 0 and box stays 0.
        final int userid = fragmentArgs != null ? fragmentArgs.getInt("mailuser") : 0;
        agent = new MessagesAgent(box, this, this, userid);
        logger = agent.logger;
        // Badge counts are refreshed each time the view is created.
        new BadgesHelper(getContext()).refresh();

        recycler = fragment.findViewById(R.id.recycle_message);
        emptyState = fragment.findViewById(R.id.emptyState);
        emptyStateImage = fragment.findViewById(R.id.emptyStateImage);
        emptyStateMessage = fragment.findViewById(R.id.emptyStateMessage);
        loading = fragment.findViewById(R.id.loading);
        auditLoading = fragment.findViewById(R.id.auditLoading);

        if (box == 5) {
            loading.setVisibility(View.INVISIBLE);
        } else {
            auditLoading.setVisibility(View.INVISIBLE);
        }

        loading.start();
        auditLoading.start();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycler.setLayoutManager(linearLayoutManager);

        try {
            endlessScrollListener = new EndlessScrollListener(fragment.findViewById(R.id.bottomLoading), () -> {
                Log.i(TAG, "onLoadMore...");
                // Each load-more doubles the shared limit instead of adding a page, for example 20
                // becomes 40 and then 80, and the current tab is then reloaded.
                Manager.getInstance().LIMIT_MESSAGES = Manager.getInstance().LIMIT_MESSAGES + Manager.getInstance().LIMIT_MESSAGES;
                getMessagesFromServerFB();
            });
            recycler.setOnScrollListener(endlessScrollListener);

            adapter_message = new MessagesAdapter(getActivity(), agent, box);
            recycler.setAdapter(adapter_message);
            // Stays null unless the condition below holds, so the delete and undo taps in
            // onItemClick do nothing in other boxes.
            swipeToDismiss = null;

            // Swipe-to-dismiss is attached only in box 0 when the agent reports the user's own
            // mailbox, or in box 3.
            if ((box == 0 && agent.isMyMailbox()) || box == 3) {
                swipeToDismiss = getSwipeToDismissTouchListener();
                recycler.setOnTouchListener(swipeToDismiss);
            }
            recycler.addOnItemTouchListener(
                    new RecyclerTouchListener(getActivity(), recycler, this));
        } catch (Exception e) {
            logger.log(e, "MessagesFragment.onCreateView()");
            e.printStackTrace();
        }
        // The first load always asks for all messages, since showingUnread has not been set by a
        // tab yet.
        agent.loadBoxes(false);
        return fragment;
    }

    /**
     * paginación
     */
    private void getMessagesFromServerFB(){
        // Reloads with the current tab's filter, then clears the scroll listener's loading state
        // straight away; gotMessages clears it again when the results arrive.
        agent.loadBoxes(showingUnread);
        endlessScrollListener.stopLoading();
    }

    /**
     * Shows or hides the empty-state panel; the image is changed only when showing, and any
     * exception is swallowed.
     */
    private void setEmptyBox(boolean show, int image) {
        try {
            emptyState.setVisibility(show ? View.VISIBLE : View.GONE);
            if (show && emptyState != null) {
                emptyStateImage.setImageResource(image);
                emptyStateMessage.setText(emptyMessageCode);
            }
        } catch (final Exception ex) {
        }
    }

    @Override
    public void onItemClick(final View view, final int position) {
        try {
            // txt_delete and txt_undo are the controls on a row waiting to be dismissed; they
            // confirm or restore every pending swipe.
            if (view.getId() == R.id.txt_delete) {
                if (swipeToDismiss != null)
                    swipeToDismiss.processPendingDismisses();
            } else if (view.getId() == R.id.txt_undo) {
                if (swipeToDismiss != null)
                    swipeToDismiss.undoPendingDismiss();
            } else {
                // openMessage sets the flag and starts the spinner only when it starts a fetch. A
                // second tap while a fetch is pending clears the flag and stops the spinner
                // instead of opening.
                openMessage(position);
            }
        } catch (final Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLongClick(final View view, final int position) {
        Log.e("llego long click", "click");
    }

    private SwipeToDismissTouchListener getSwipeToDismissTouchListener() {
        return new SwipeToDismissTouchListener<>(
                new RecyclerViewAdapter(recycler), new SwipeToDismissTouchListener.DismissCallbacks<RecyclerViewAdapter>() {
            @Override
            public boolean canDismiss(final int position) {
                // Any row may be swiped.
                return true;
            }

            @Override
            public void onDismiss(final RecyclerViewAdapter view, final int position) {
                MessagesManager messagesManager = new MessagesManager();
                // Runs on the UI thread because the callback may arrive on another thread; on
                // failure nothing happens here.
                DefaultCallback cb = (success, resp) -> getActivity().runOnUiThread(() -> {
                    if (success) {
                        // Box 0 reports the message as archived, any other box as deleted.
                        Toast.makeText(getContext(), box == 0 ? getString(R.string.mensaje_archivado) : getString(R.string.mensaje_borrado), Toast.LENGTH_LONG).show();
                        adapter_message.notifyDataSetChanged();
                    }
                });
                // The position is looked up in the agent's list, so it must still match the
                // adapter's rows when the dismiss completes.
                Message msg = agent.getMessages().get(position);
                // Messages with a stored reference are soft-deleted through MessagesManager; the
                // others go through agent.archiveMessage.
                if (msg.idFB != null) {
                    messagesManager.softDeleteMsg(msg.idFB, cb);
                } else
                    agent.archiveMessage(position, (success, resp) -> getActivity().runOnUiThread(() -> {
                        if (success)
                            Toast.makeText(getContext(), box == 0 ? getString(R.string.mensaje_archivado) : getString(R.string.mensaje_borrado), Toast.LENGTH_LONG).show();
                        else {
                            // Failure redraws the list, so the swiped row shows again, and warns
                            // the user.
                            adapter_message.notifyDataSetChanged();
                            Toast.makeText(getContext(), R.string.ups_no_se_pudo_borrar_vuelva_a_intentarlo, Toast.LENGTH_LONG).show();
                        }
                    }));
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
        ContactsAgent contactsAgent = ContactsAgent.INSTANCE;
    }

    @Override
    public void onFinishContactsPreload(final boolean hasSucceeded,
                                        final ContactsAgent contacts) {
    }

    @Override
    public void onRefresh() {
        Log.i(TAG, "refresh");
    }

    @Override
    public void setAuditingScreen() {
    }

    private void gotoFragment(final int position) {
        // Calls onTabSelected directly, which reloads for that tab without moving the TabLayout's
        // selected indicator.
        noReload = false;
        if (tabLayout.getTabAt(position) != null) {
            onTabSelected(tabLayout.getTabAt(position));
        }
    }

    @Override
    public void gotMessages(final int count, final boolean success) {
        Log.i(TAG, "gotMessages(" + count + "," + success + ")");
        // Skips results that arrive after the fragment has been detached, when getActivity and the
        // views are no longer usable.
        if (isAdded()) {
            getActivity().runOnUiThread(() -> {
                // Both spinners are stopped together only if the main one is still running.
                if (loading.isStart()) {
                    loading.stop();
                    auditLoading.stop();
                }
                if (success) {
                    // A successful but empty load shows the "no unread" text on the unread tab and
                    // "no messages" otherwise.
                    emptyMessageCode = showingUnread ? R.string.no_unread_messages : R.string.no_messages;
                    final boolean empty = agent.getMessages().size() == 0;
                    setEmptyBox(empty, R.drawable.emptystate_uptodate);
                } else {
                    // A failed load always shows the connection empty state and a toast, whatever
                    // is already in the list.
                    emptyMessageCode = R.string.no_connection;
                    setEmptyBox(true, R.drawable.emptystate_connection);
                    Toast.makeText(getActivity(), getResources().getString(R.string.no_connection), Toast.LENGTH_LONG).show();
                }
                endlessScrollListener.stopLoading();
                adapter_message.notifyDataSetChanged();
            });
        }
    }

    private void openMessage(int position) {
        try {
            // When a fetch is already pending, this tap only cancels it; the else branch below
            // clears the flag and stops the spinner.
            if (!isLoading) {
                // Out-of-range positions are ignored silently.
                if (position >= 0 && position < agent.getMessages().size()) {
                    Intent intent = new Intent(getActivity(), MReaderActivity.class);
                    intent.putExtra("box", box);
                    Message msg = agent.getMessages().get(position);
                    // The reader takes the selected message from Manager rather than from the
                    // intent, which carries only the box.
                    Manager.getInstance().myMessageMain = msg;
                    if (msg.idFB != null) {
                        isLoading = true;
                        loading.start();
                        // The reader is opened whether the fetch fails or succeeds; success also
                        // stores the document's "idMsg" list for the reader.
                        msg.idFB.get().addOnFailureListener(e -> {
                            isLoading = false;
                            loading.stop();
                            // The fragment may be detached by the time the fetch finishes, so the
                            // context is checked first.
                            if (getContext() != null)
                                getContext().startActivity(intent);
                        }).addOnSuccessListener(documentSnapshot -> {
                            isLoading = false;
                            loading.stop();
                            ArrayList documentReferences = (ArrayList) documentSnapshot.get("idMsg");
                            if (documentReferences != null)
                                Manager.getInstance().myArrDocRefMsg = documentReferences;

                            if (getContext() != null)
                                getContext().startActivity(intent);
                        });

                        // These Manager fields are set right after the fetch starts; the first
                        // entry of idFBs is opened when present, otherwise the main message
                        // reference.
                        if (msg.idFBs != null && !msg.idFBs.isEmpty()) {
                            Manager.getInstance().myDocRefToOpen = msg.idFBs.get(0);
                            Manager.getInstance().myArrDocRefMsg = msg.idFBs;
                        } else {
                            Manager.getInstance().myDocRefToOpen = msg.idFBMainMessage;
                        }

                    } else {
                        // Messages without a stored reference are drafts: open them in the composer
                        isLoading = false;
                        loading.stop();
                        // Recipients are cleared and recipientsToShow emptied before the draft is
                        // given to the composer; null subject or body become empty strings.
                        msg.recipients.clear();
                        Manager.getInstance().myMessageMain = msg;

                        Manager.getInstance().draftMessage = msg;
                        Manager.getInstance().recipientsToShow.clear();

                        String body = msg.messageText != null ? msg.messageText : "";
                        String mSubject = msg.subject != null ? msg.subject : "";
                        final Intent intentCompose =
                                new ComposeActivity().initDraftFB(getContext(), "", "", mSubject, body);
                        // Request code 5673 is matched in onActivityResult to refresh the list
                        // when the composer returns OK.
                        startActivityForResult(intentCompose, 5673);
                    }
                    // Runs on both paths, so for a draft this is set to its null reference.
                    Manager.getInstance().myDocRefMsgInbox = msg.idFB;
                }
            } else {
                isLoading = false;
                loading.stop();
            }
        }
        catch (Exception e) {
            isLoading = false;
            loading.stop();
            Toast.makeText(getContext(), R.string.ups_no_se_puede_abrir_el_mensaje_en_este_momento_intenta_mas_tarde, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult(" + requestCode + "," + (resultCode == Activity.RESULT_OK) + ")");
        try {
            switch (requestCode) {
                // Each case acts only on RESULT_OK; 7865 and 9348 remove the message whose
                // reference the result carries and redraw the list.
                case 5673:
                    if (resultCode == Activity.RESULT_OK)
                        adapter_message.notifyDataSetChanged();
                    break;
                case 7865:
                    if (resultCode == Activity.RESULT_OK) {
                        final String ref = data.getStringExtra("AuditMessageByRef");
                        // Only the 7865 branch checks the reference for null; any exception in
                        // these cases is logged and ignored.
                        if (ref != null) {
                            agent.removeMessageByRef(ref);
                            adapter_message.notifyDataSetChanged();
                        }
                    }
                    break;
                case 9348:
                    if (resultCode == Activity.RESULT_OK) {
                        final String ref = data.getStringExtra("DeleteMessageByRef");
                        agent.removeMessageByRef(ref);
                        adapter_message.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        } catch (final Exception ex) {
            logger.log(ex, "MessagesFragment.onActivityResult()");
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume()");
        setMenuVisibility(true);

        // Box 3 reloads its list through getDraftMessages on every resume and clears the
        // pending-open flag.
        if (box == 3) {
            agent.getDraftMessages();
            isLoading = false;
        }
    }

    @Override
    public void setMenuVisibility(final boolean visible) {
        // Records the current box in Manager.whereIm on every call, whether visible is true or
        // false; super is not called.
        Manager.getInstance().whereIm = box;
        if (box == 1 || box == 3)
            Log.i(TAG, "setMenuVisibility(" + visible + "," + box + ")");
    }

    @Override
    public void onTabSelected(final TabLayout.Tab tab) {
        // Tab changes are ignored while the agent is loading, so rapid switching never starts a
        // second load.
        if (!agent.isLoading()) {
            final int tabPosition = tab.getPosition();
            // Position 1 is the unread tab added in onCreateView; any other position shows all
            // messages.
            showingUnread = tabPosition == 1;
            agent.loadBoxes(showingUnread);
            emptyMessageCode = showingUnread ? R.string.no_unread_messages : R.string.no_messages;
            final boolean empty = agent.getMessages().size() == 0;
            // The empty state is judged from the list as it stands right after loadBoxes is
            // called, and gotMessages updates it again when the results arrive.
            setEmptyBox(empty, R.drawable.emptystate_uptodate);
        }
    }

    @Override
    public void onTabUnselected(final TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(final TabLayout.Tab tab) {
    }

    @Override
    public void auditedMessage(boolean success, boolean sent, boolean hasMore) {

    }
}
