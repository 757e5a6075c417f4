/*
 * Binds the messages held by a MessagesAgent into list rows. It reads agent.getMessages() on every
 * bind and count, so it always reflects the agent's current list. The box number given at
 * construction sets the swipe action: delete for boxes 2 and 3, none for box 1 (which also hides
 * the sender photo), and archive for the rest. The same number also sets the outbox (1), draft (3)
 * and audit (5) flags. For non-draft boxes, a row shows unread styling and a recipient count, and
 * outbox messages with audit 0 or 3 get a colored banner.
 */
package profes.messages.mail;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.pekiz.gsk.pekizprofes.R;
import com.pkmmte.view.CircularImageView;
import com.squareup.picasso.Picasso;

import profes.messages.helpers.MessagesAgent;
import profes.model.Message;

public class MessagesAdapter extends RecyclerView.Adapter<MessagesAdapter.MessageView> {
    private static final String TAG = "MessagesAdapter";
    private boolean isOutBox;
    private boolean isAudit;
    private boolean isDraft;
    /**
     * Box code fixed for the adapter's lifetime, so every row and every recycled holder uses the
     * same swipe layout.
     */
    private int box;
    private Context context;
    private MessagesAgent agent;

    /**
     * The three flags are derived once here. Box values other than 1, 3 and 5 leave all three
     * false.
     */
    public MessagesAdapter(Context context, MessagesAgent agent, int box) {
        this.context = context;
        this.agent = agent;
        this.box = box;
        this.isOutBox = box == 1;
        this.isAudit = box == 5;
        this.isDraft = box == 3;
    }

    @Override
    public MessageView onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The row is inflated with a null parent, so the root's layout params are not resolved
        // against the RecyclerView.
        View menuItemLayoutView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.cell_message, null);
        // The draft flag goes to the holder, which presets the name text and color once when the
        // holder is created.
        return new MessageView(menuItemLayoutView, isDraft);
    }

    @Override
    public void onBindViewHolder(final MessageView holder, int i) {
        Message msg = agent.getMessages().get(i);
        // Box 1 sets no swipe text, color or icon, so those come from the layout itself.
        switch (box) {
            case 2:
            case 3:
                holder.delete.setText("BORRAR");
                holder.holderSwipe.setBackgroundColor(holder.itemView.getContext().getResources().getColor(R.color.red_dark));
                holder.imgDelete.setImageResource(R.drawable.menu_delete);
                holder.imgDelete.setColorFilter(ContextCompat.getColor(context, android.R.color.white));
                break;
            case 1:
                holder.foto_margin.setVisibility(View.GONE);
                holder.foto_user.setVisibility(View.GONE);
                break;
            default:
                holder.delete.setText("ARCHIVAR");
                holder.imgDelete.setColorFilter(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.white));
                holder.imgDelete.setImageResource(R.drawable.archive_icon);
                holder.holderSwipe.setBackgroundColor(holder.itemView.getContext().getResources().getColor(com.soldaro.pencillib.R.color.transparent));
        }
        String sub = msg.subject;
        // An empty subject shows the no_subject string. A null subject would throw here.
        if (sub.equals("")) {
            holder.mensaje.setText(R.string.no_subject);
        } else {
            holder.mensaje.setText(msg.subject);
        }


        // A date that fails to format is only logged, so a recycled holder keeps the previous
        // row's date text.
        try {
            holder.fecha.setText(msg.getShortDate());
            holder.fecha.setTypeface(null, Typeface.NORMAL);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            Picasso.with(context)
                    .load(msg.image_url)
                    .placeholder(R.drawable.blank)
                    .error(R.drawable.blank)
                    .into(holder.foto_user);
        } catch (Exception e) {
            // If building the request throws, any pending load into this view is cancelled so it
            // cannot overwrite the blank fallback image.
            Picasso.with(context).cancelRequest(holder.foto_user);
            holder.foto_user.setImageResource(R.drawable.blank);
            e.printStackTrace();
        }

        // The clip icon shows when the message has a voice note or at least one attachment.
        if (msg.voicePath != null ||
                msg.getAttachments_counter() > 0) {
            holder.icon_audio.setVisibility(View.VISIBLE);
        } else {
            holder.icon_audio.setVisibility(View.GONE);
        }

        holder.mensaje_resume.setText(msg.messageText);


        if (msg.isConversation) {

            holder.icon_response.setVisibility(View.VISIBLE);
            holder.icon_response.setImageResource(R.drawable.right_arrow_green);
        } else {
            holder.icon_response.setVisibility(View.GONE);

        }

        // Drafts hide the unread dot. They skip all name, typeface and audit styling, so the
        // holder's preset "Borrador" label stays in place.
        if (isDraft) {
            holder.seenIndicator.setVisibility(View.INVISIBLE);
        } else {

            // Both typefaces are loaded from assets on every non-draft bind.
            Typeface bold = Typeface.createFromAsset(context.getAssets(), "FaktSoftPro-Medium.ttf");
            Typeface med = Typeface.createFromAsset(context.getAssets(), "FaktSoftPro-Normal.ttf");
            // A seen value of 0 marks the message as unread, which shows the dot, a medium-weight
            // name and a green photo border.
            if (msg.seen == 0) {
                holder.seenIndicator.setVisibility(View.VISIBLE);
                holder.nombre.setTypeface(bold);
                holder.foto_user.setBorderColor(ContextCompat.getColor(context, R.color.green_4kidz));

                holder.mensaje.setTypeface(med);

                holder.nombre.setTextColor(context.getResources().getColor(R.color.font_gray_dark));
                holder.mensaje.setTextColor(context.getResources().getColor(R.color.font_gray_soft));
            } else {
                holder.seenIndicator.setVisibility(View.INVISIBLE);
                holder.foto_user.setBorderColor(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.transparent));
                holder.nombre.setTypeface(med);
                holder.mensaje.setTypeface(med);
                holder.nombre.setTextColor(context.getResources().getColor(R.color.font_gray_dark));
                holder.mensaje.setTextColor(context.getResources().getColor(R.color.font_gray_soft));
            }
            // The banner and border are reset on each bind so that a recycled holder does not keep
            // another message's audit state.
            holder.auditIndicator.setVisibility(View.GONE);
            // This line sets the border to transparent after the unread check, so only the audit
            // branch below can change the final border color.
            holder.foto_user.setBorderColor(ContextCompat.getColor(context, com.soldaro.pencillib.R.color.transparent));
            // A message sent to several people shows a count instead of a name. For example, refs
            // 3 shows "(3) Personas", while refs 1 or 0 shows nameToDisplay.
            if (msg.refs > 1) {
                holder.nombre.setText("(" + msg.refs + ") Personas");
            } else {
                holder.nombre.setText(msg.nameToDisplay);
            }
            // Only outbox rows with audit 3 (red delete header) or audit 0 (blue audit header)
            // show the banner. Other audit values leave it hidden.
            if (isOutBox && (msg.audit == 0 || msg.audit == 3)) {
                holder.auditIndicator.setVisibility(View.VISIBLE);
                if (msg.audit == 3) {
                    holder.text_infoMsg.setText(R.string.header_delete);
                    holder.text_infoMsg.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red_4kidz)));
                    holder.auditDot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.red_4kidz)));
                    holder.foto_user.setBorderColor(ContextCompat.getColor(context, R.color.red_4kidz));

                } else if (msg.audit == 0) {
                    holder.text_infoMsg.setText(R.string.header_audit);
                    holder.text_infoMsg.setTextColor(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue_4kidz)));

                    holder.auditDot.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(context, R.color.blue_4kidz)));
                    holder.foto_user.setBorderColor(ContextCompat.getColor(context, R.color.blue_4kidz));
                }
            }


        }
        // The read check is applied in every box, drafts included, and readByRecipient 1 is the
        // only value that shows it.
        if (msg.readByRecipient == 1) {
            holder.image_check.setVisibility(View.VISIBLE);

        } else {
            holder.image_check.setVisibility(View.GONE);

        }

    }

    /**
     * The id is simply the position, so an item's id changes whenever items before it are inserted
     * or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemCount() {
        return agent.getMessages().size();
    }

    /**
     * Looks up the row views once. It is an inner class because it reads the adapter's isAudit
     * flag and context.
     */
    public class MessageView extends RecyclerView.ViewHolder {
        View foto_margin;
        TextView nombre, mensaje, fecha, delete, mensaje_resume;
        CircularImageView foto_user;
        LinearLayout linear, seenIndicator, auditIndicator, auditDot;
        ImageView image_check, icon_response, icon_audio, imgDelete;
        TextView text_infoMsg;
        View holderSwipe;

        public MessageView(View view, boolean isDraft) {
            super(view);
            delete = (TextView) view.findViewById(R.id.txt_delete);
            nombre = (TextView) view.findViewById(R.id.title_message);
            mensaje = (TextView) view.findViewById(com.onesignal.R.id.message);
            fecha = (TextView) view.findViewById(R.id.fecha_hora);
            foto_user = (CircularImageView) view.findViewById(R.id.foto_user);
            linear = (LinearLayout) view.findViewById(R.id.linear_fondo);
            mensaje_resume = (TextView) view.findViewById(R.id.history_message);

            icon_response = (ImageView) view.findViewById(R.id.image_converse);

            seenIndicator = (LinearLayout) view.findViewById(R.id.seenIndicator);
            image_check = (ImageView) view.findViewById(R.id.image_check);
            icon_audio = (ImageView) view.findViewById(R.id.image_audio);
            auditIndicator = (LinearLayout) view.findViewById(R.id.auditIndicator);
            text_infoMsg = (TextView) view.findViewById(R.id.text_infoMsg);
            auditDot = (LinearLayout) view.findViewById(R.id.auditDot);
            imgDelete = (ImageView) view.findViewById(R.id.archivar);
            holderSwipe = view.findViewById(R.id.holderSwipe);
            foto_margin = view.findViewById(R.id.foto_margin);

            // The unread dot is blue in the audit box and green everywhere else. It is set once
            // per holder, which works because the box never changes.
            seenIndicator.setBackgroundResource(isAudit ? R.drawable.shape_circular_blue : R.drawable.shape_circular_green);
            // Draft rows get a fixed red "Borrador" label here, and onBindViewHolder never
            // overwrites it for drafts.
            if (isDraft) {
                nombre.setText("Borrador");
                nombre.setTextColor(ContextCompat.getColor(context, R.color.red_4kidz));
            }

        }
    }
}
