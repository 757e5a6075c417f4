/*
 * Binds one message to a row of a RecyclerView-based message reader, filling an HTML body, sender
 * and receiver avatars, date, audit or delete markers, a voice-note player and an attachment list.
 * loadMessage takes a Message and fills every view, and updateLayoutCollapsableData redraws the
 * header and audit controls whenever the row is bound or its header is tapped. Click handling asks
 * for confirmation before audit send or remove, opens the composer for audit edits, toggles the
 * collapsed state stored on the Message, and plays or pauses audio. The playback logic reaches
 * into sibling rows through MReaderAdapter.getMs() so that one row's audio is paused when another
 * starts.
 */
package profes.messages.reader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.firestore.DocumentReference;
import com.pekiz.gsk.pekizprofes.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Objects;

import manager.Manager;

import profes.database.LocalDatabase;
import profes.files.FilesManager;
import profes.messages.MessagesManager;
import profes.messages.compose.ComposeActivity;
import profes.messages.helpers.IReaderAgentFB;
import profes.messages.mail.AttachAdapter;
import profes.model.LoggedUser;
import profes.model.Message;
import profes.tools.Utility;
import profes.util.DefaultCallback;
import profes.util.MediaRecorder;
import profes.util.PlayerAdapter;

/**
 * Each holder is reused by the RecyclerView, so every bound field must be reset on each
 * loadMessage call, or a value from a previously shown message stays visible.
 */
public class MessageRow extends RecyclerView.ViewHolder implements View.OnClickListener {

    private static final String TAG = "MessageRow";
    private WebView webview;
    private IReaderAgentFB agent;
    private TextView date, time, senderName, receiverName, senderTitle, moreContacts, leidotext;
    private ImageView audioIndicator, leido;
    private LinearLayout border, auditlabel, deletelabel, leidoll;
    private RecyclerView recycler;
    private TextView audioTimeText;
    private ImageView playButton;
    private SeekBar audioProgress;
    private View auditBorder, auditButtons, expandableLayout, audioLayout;
    private FrameLayout frameWebView;
    /**
     * Six slots per side: index 0 is the single-picture layout, 1 and 2 the two-picture layout,
     * and 3 to 5 the three-picture layout; updateImages picks which group to show.
     */
    private ImageView[] senderImages = new ImageView[6], receiverImages = new ImageView[6];
    /**
     * The message currently bound; click callbacks read it at click time, so they always act on
     * the latest bind.
     */
    private Message actual;
    private Activity context;
    /**
     * Kept across rebinds of this holder and read directly by sibling rows in onClick to pause or
     * resume playback.
     */
    private MediaRecorder mediaRecorder;
    private PlayerAdapter playerAdapter;
    private boolean isAudit;
    private boolean hasAuditPermission;
    private AttachAdapter adapter;
    private FilesManager manager;
    public LoggedUser me;
    private MReaderAdapter mReaderAdapter;
    private LocalDatabase db;
    private MessagesManager messagesManager = new MessagesManager();

    /**
     * The logged-in user is read from the local database once per holder, and the audit permission
     * (role 1 or 2) is derived from it here rather than on every bind.
     */
    public MessageRow(View v, Activity context, boolean isAudit, MReaderAdapter mReaderAdapter) {
        super(v);
        this.agent = agent;
        this.context = context;
        this.isAudit = isAudit;
        this.recycler = v.findViewById(R.id.recycler_view);
        this.mReaderAdapter = mReaderAdapter;
        this.db = new LocalDatabase(context);
        this.me = db.getMe();

        this.webview = v.findViewById(R.id.webview);
        this.date = v.findViewById(R.id.date);
        this.time = v.findViewById(butterknife.R.id.time);
        this.senderName = v.findViewById(R.id.senderName);
        this.receiverName = v.findViewById(R.id.receiverName);
        this.senderTitle = v.findViewById(R.id.senderTitle);
        this.moreContacts = v.findViewById(R.id.moreContacts);
        this.leido = v.findViewById(R.id.leido);
        this.leidotext = v.findViewById(R.id.leidotext);
        this.leidoll = v.findViewById(R.id.leidoll);
        this.expandableLayout = v.findViewById(R.id.expandableLayout);
        this.audioIndicator = v.findViewById(R.id.audioIndicator);
        this.audioLayout = v.findViewById(R.id.audioLayout);
        this.border = v.findViewById(R.id.auditborder);
        this.audioTimeText = v.findViewById(R.id.timeLabel);
        this.playButton = v.findViewById(R.id.playButton);
        this.auditBorder = v.findViewById(R.id.auditBorder);
        this.auditButtons = v.findViewById(R.id.auditButtons);
        this.frameWebView = v.findViewById(R.id.frameWebView);
        this.auditlabel = v.findViewById(R.id.audittv);
        this.deletelabel = v.findViewById(R.id.deletetv);
        this.hasAuditPermission = me.role == 1 || me.role == 2;

        // Outside audit mode the audit frame is flattened to zero margins and a white background,
        // so it does not show as a border.
        if (!isAudit) {
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) auditBorder.getLayoutParams();
            p.setMargins(0, 0, 0, 0);
            auditBorder.setLayoutParams(p);
            auditBorder.setBackgroundColor(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.white));
        }

        this.audioProgress = v.findViewById(R.id.audioProgress);

        // All of these buttons share the single onClick below, which tells them apart by view id.
        v.findViewById(R.id.fromLayout).setOnClickListener(this);
        this.playButton.setOnClickListener(this);
        this.moreContacts.setOnClickListener(this);
        v.findViewById(R.id.auditEdit).setOnClickListener(this);
        v.findViewById(R.id.auditRemove).setOnClickListener(this);
        v.findViewById(R.id.auditSend).setOnClickListener(this);

        senderImages[0] = v.findViewById(R.id.onePictureFrom);
        senderImages[1] = v.findViewById(R.id.twoPictures1From);
        senderImages[2] = v.findViewById(R.id.twoPictures2From);
        senderImages[3] = v.findViewById(R.id.threePictures1From);
        senderImages[4] = v.findViewById(R.id.threePictures2From);
        senderImages[5] = v.findViewById(R.id.threePictures3From);

        receiverImages[0] = v.findViewById(R.id.onePictureTo);
        receiverImages[1] = v.findViewById(R.id.twoPictures1To);
        receiverImages[2] = v.findViewById(R.id.twoPictures2To);
        receiverImages[3] = v.findViewById(R.id.threePictures1To);
        receiverImages[4] = v.findViewById(R.id.threePictures2To);
        receiverImages[5] = v.findViewById(R.id.threePictures3To);
    }

    public void loadMessage(Message message, boolean isFirst) {
        this.actual = message;
        // A null or empty body hides the WebView entirely instead of loading an empty page.
        if (message.messageText != null && !message.messageText.equals("")) {
            webview.setVisibility(View.VISIBLE);
            // Messages whose sender name is the literal "Mí" get the rounded green bubble with a
            // transparent WebView over it; all others get a plain white frame.
            if ("Mí".equals(message.senderName)) {
                frameWebView.setBackgroundResource(R.drawable.rounded_green_msgs);
                webview.setBackgroundColor(Color.TRANSPARENT);
            } else frameWebView.setBackgroundColor(Color.WHITE);
            // The HTML is passed base64-encoded so that characters such as '#', '%' and non-ASCII
            // letters reach the WebView intact instead of being read as URL syntax.
            String data = android.util.Base64.encodeToString(message.messageText.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            if (data != null) {
                webview.loadData(data, "text/html; charset=utf-8", "base64");
            } else {
                data = message.messageText;
                webview.loadData(data, "text/html; charset=utf-8", "utf-8");
            }
        } else {
            webview.setVisibility(View.GONE);
        }

        updateImages(senderImages, message.senderImages);
        updateImages(receiverImages, message.receiverImages);

        date.setText(message.getShortDate());
        time.setText(message.getTimeString());

        // Three exclusive states: audit 0 with status 0 shows the audit border and label, status 3
        // shows the delete border and label, and anything else clears both. The first two use
        // INVISIBLE for the unused label so it keeps its space.
        if (message.audit == 0 && message.status == 0) {
            border.setBackground(context.getResources().getDrawable(R.drawable.shapeborder_audit));
            auditlabel.setVisibility(View.VISIBLE);
            deletelabel.setVisibility(View.INVISIBLE);
        } else if (message.status == 3) {
            border.setBackground(context.getResources().getDrawable(R.drawable.shapeborder_delete));
            deletelabel.setVisibility(View.VISIBLE);
            auditlabel.setVisibility(View.INVISIBLE);
        } else {
            border.setBackground(null);
            auditlabel.setVisibility(View.GONE);
            deletelabel.setVisibility(View.GONE);
        }



        // Because && binds tighter than ||, the indicator shows when there is a non-empty voice
        // path or at least one attachment counted.
        audioIndicator.setVisibility(message.voicePath != null && !Objects.equals(message.voicePath, "") || message.getAttachments_counter() > 0 ? View.VISIBLE : View.GONE);


        audioLayout.setVisibility(message.voicePath != null && !Objects.equals(message.voicePath, "") ? View.VISIBLE : View.GONE);
        if (message.voicePath != null && !Objects.equals(message.voicePath, "")) {
            // The recorder object is reused between binds; only the loaded audio and the
            // PlayerAdapter that drives the seek bar, button and time label are replaced.
            if (mediaRecorder == null) {
                mediaRecorder = new MediaRecorder();
            }

            mediaRecorder.loadAudio(message.voicePath);
            playerAdapter = new PlayerAdapter(context, audioProgress, mediaRecorder, playButton, R.drawable.play_green, audioTimeText);
            mediaRecorder.updateDisplayTime(playerAdapter);
        }
        // The attachment list gets a fresh adapter on every bind, built from the bound message's
        // attaches.
        manager = new FilesManager(context);
        updateLayoutCollapsableData();

        adapter = new AttachAdapter(context, actual.getAttaches(), 0, manager);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(context);
        recycler.setLayoutManager(mLayoutManager);
        recycler.setItemAnimator(new DefaultItemAnimator());
        recycler.setHasFixedSize(true);
        recycler.setNestedScrollingEnabled(false);
        recycler.setAdapter(adapter);
    }

    /**
     * Every slot is hidden first so no avatar from a previous bind remains. Then the group is
     * chosen by the array length: 1 entry uses slot 0, 2 entries use slots 1 and 2, and 3 or more
     * use slots 3 to 5. For example, 4 paths show only the first three. A null array, an empty
     * array or a null first entry shows the blank image in slot 0.
     */
    private void updateImages(ImageView[] images, String[] imageStrings) {
        for (ImageView imageView : images) imageView.setVisibility(View.INVISIBLE);
        if (imageStrings != null && imageStrings.length >= 1 && imageStrings[0] != null) {
            if (imageStrings.length == 1) {
                loadImageAnyway(imageStrings[0], images[0]);
                images[0].setVisibility(View.VISIBLE);
            } else if (imageStrings.length == 2) {
                loadImageAnyway(imageStrings[0], images[1]);
                loadImageAnyway(imageStrings[1], images[2]);
                images[1].setVisibility(View.VISIBLE);
                images[2].setVisibility(View.VISIBLE);
            } else {
                loadImageAnyway(imageStrings[0], images[3]);
                loadImageAnyway(imageStrings[1], images[4]);
                loadImageAnyway(imageStrings[2], images[5]);
                images[3].setVisibility(View.VISIBLE);
                images[4].setVisibility(View.VISIBLE);
                images[5].setVisibility(View.VISIBLE);
            }
        } else {
            // Cancelling the pending Picasso load keeps a late download for an earlier message
            // from overwriting the blank image.
            Picasso.with(context).cancelRequest(images[0]);
            images[0].setImageResource(R.drawable.blank);
            images[0].setVisibility(View.VISIBLE);
        }
    }

    /**
     * Paths starting with "http" are loaded asynchronously by Picasso. Any other path is decoded
     * synchronously from the local file, after cancelling any Picasso request on the view so it
     * cannot replace the decoded bitmap. An unreadable file falls back to the blank drawable.
     */
    private void loadImageAnyway(String path, ImageView imageView) {
        if (path.startsWith("http")) {
            Picasso.with(context).load(path).into(imageView);
        } else {
            Picasso.with(context).cancelRequest(imageView);
            Bitmap myBitmap = BitmapFactory.decodeFile(new File(path).getAbsolutePath());
            if (myBitmap != null) {
                imageView.setImageBitmap(myBitmap);
            } else {
                imageView.setImageResource(R.drawable.blank);
            }
        }
    }

    private void updateLayoutCollapsableData() {
        // Audit mode always shows the expanded header, ignoring the message's collapsed flag.
        if (isAudit || !actual.isCollapsed) {
            expandableLayout.setVisibility(View.VISIBLE);
            senderName.setText(actual.senderName);
            senderTitle.setText(actual.senderTitle);
            receiverName.setText(actual.receiverName);
            // The extra-recipient badge counts recipients beyond the first: refs 4 shows "+3",
            // while refs 1 or less hides it.
            if (actual.refs > 1) {
                moreContacts.setText("+" + (actual.refs - 1));
                moreContacts.setVisibility(View.VISIBLE);
            } else moreContacts.setVisibility(View.GONE);

            // The read receipt area appears only for messages the current user sent to exactly one
            // recipient. Inside it, the check and the text show only when seen equals 1.
            if (actual.refs == 1 && actual.sender == me.id) {
                leidoll.setVisibility(View.VISIBLE);
                if (actual.seen == 1) {
                    leido.setVisibility(View.VISIBLE);
                    leidotext.setVisibility(View.VISIBLE);
                    leido.setImageResource(R.drawable.seen_check_green);
                    leidotext.setText(context.getString(R.string.leido));
                } else {
                    leido.setVisibility(View.GONE);
                    leidotext.setVisibility(View.GONE);
                }
            } else leidoll.setVisibility(View.GONE);
        } else {
            // When collapsed, the sender title line is reused to show the receiver, prefixed with
            // "Para: ".
            expandableLayout.setVisibility(View.GONE);
            senderName.setText(actual.senderName);
            senderTitle.setText("Para: " + actual.receiverName);
        }

        // Edit, remove and send buttons need all three conditions: audit mode, a role with audit
        // permission, and a message still at audit 0. An already audited message also has its
        // frame turned white.
        if (isAudit && hasAuditPermission) {
            if (actual.audit == 0) {
                auditButtons.setVisibility(View.VISIBLE);
            } else {
                auditBorder.setBackgroundColor(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.white));
                auditButtons.setVisibility(View.GONE);
            }
        } else {
            auditButtons.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Collects recorders already paused or started during this click, so a recorder met twice
        // in the loop is not toggled back.
        ArrayList<MediaRecorder> mediaRecorders = new ArrayList<>();
        switch (v.getId()) {
            case R.id.auditSend:
                Utility.askSomething(context, "¿Desea enviar este mensaje sin editar?", "Si, enviar", "No", new DefaultCallback() {
                    @Override
                    public void onFinishProcess(boolean hasSucceeded, Object result) {
                        if (hasSucceeded) {
                            // The send targets the thread's main message when one is referenced,
                            // otherwise this message's own document.
                            DocumentReference referenceToMain = actual.idFBMainMessage != null ? actual.idFBMainMessage : actual.idFB;
                            // The voice path is stored on the shared Manager instance just before
                            // the send call.
                            Manager.getInstance().audioToSendURL = actual.voicePath;
                            messagesManager.sendAuditMessage(referenceToMain, actual.subject, actual.messageText, actual.attaches, context);
                        }
                    }
                });
                break;

            case R.id.auditRemove:
                Utility.askSomething(context, "¿Desea eliminar este mensaje?", "Si, eliminar", "No", new DefaultCallback() {
                    @Override
                    public void onFinishProcess(boolean hasSucceeded, Object result) {
                        if (hasSucceeded) {
                            messagesManager.removeAuditMessage(actual.idFB, context);
                        }
                    }
                });
                break;

            case R.id.auditEdit:
                // The message is handed to the composer through the Manager singleton; the current
                // activity is then finished, so the reader is not left on the back stack.
                Manager.getInstance().myMessageMain = actual;
                context.startActivity(new ComposeActivity().initEditFB(context, actual.subject));
                context.finish();
                break;

            case R.id.fromLayout:
                // The collapsed flag lives on the Message model, so it survives rebinding and
                // loadMessage redraws the header in the same state.
                actual.isCollapsed = !actual.isCollapsed;
                updateLayoutCollapsableData();
                break;

            case R.id.playButton:
                // With several rows, each row's recorder is visited once. A playing recorder is
                // paused, and this row's recorder is started if it was idle. Tapping row B while
                // row A plays pauses A and starts B. Tapping a row that is already playing only
                // pauses it, because the first branch matches it. Every visited row's icon is then
                // reset to match its recorder's state.
                if (mReaderAdapter != null && mReaderAdapter.getMs().size() > 1) {
                    // Pause whatever other row is playing and toggle this row's audio
                    for (MessageRow mRow : mReaderAdapter.getMs()) {
                        if (mRow.mediaRecorder != null) {
                            if (mRow.mediaRecorder.isPlaying() && !mediaRecorders.contains(mRow.mediaRecorder)) {
                                mRow.mediaRecorder.pauseAudio();
                                mediaRecorders.add(mRow.mediaRecorder);
                            } else if (!mRow.mediaRecorder.isPlaying() && mRow.mediaRecorder.equals(mediaRecorder) && !mediaRecorders.contains(mRow.mediaRecorder)) {
                                mRow.mediaRecorder.playAudio(mRow.playerAdapter);
                                mediaRecorders.add(mRow.mediaRecorder);
                            }
                            mRow.playButton.setImageResource(mRow.mediaRecorder.isPlaying() ? R.drawable.pause_green : R.drawable.play_green);
                        }
                    }
                } else {
                    // With one row, or no adapter, the button simply toggles this row's recorder
                    // and updates its icon.
                    if (mediaRecorder != null) {
                        if (!mediaRecorder.isPlaying()) {
                            mediaRecorder.playAudio(playerAdapter);
                        } else {
                            mediaRecorder.pauseAudio();
                        }
                        playButton.setImageResource(mediaRecorder.isPlaying() ? R.drawable.pause_green : R.drawable.play_green);
                    }
                }
                break;
        }
    }
}
