/*
 * Shows messages in a RecyclerView using a single row layout. Each bind fills the body, a relative
 * timestamp from AppUtils, an unread marker, and a sender label whose text and row background
 * depend on the message's direction. The view holder sets text and separator colors once, from
 * dark mode, when it is created. The direction-dependent background is set on every bind.
 */
package com.taldatix.panelsync.mediarewards.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.taldatix.panelsync.Text;
import com.taldatix.panelsync.mediarewards.R;
import com.taldatix.panelsync.mediarewards.util.AppUtils;
import com.taldatix.panelsync.mediarewards.util.ViewUtils;

import java.util.List;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	private Context context;
	private List<Text> messages;

	public MessageAdapter(Context context, List<Text> messages) {
		this.context = context;
		this.messages = messages;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
	                                                  int viewType) {
		return new MessageViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_message, parent, false));
	}

	// Replace the contents of a view (invoked by the layout manager)
	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

		// A null entry leaves every view in the holder as it was.
		Text message = messages.get(position);

		MessageViewHolder messageHolder = (MessageViewHolder) holder;

		if (message != null) {

			// Each field is written only when both the value and its view are non-null, so a null
			// body or timestamp leaves the recycled view's earlier text in place.
			if (message.getBody() != null && messageHolder.textViewMessageBody != null) {
				messageHolder.textViewMessageBody.setText(message.getBody());
			}

			if (message.getTimestamp() != null && messageHolder.textViewMessageTimeStamp != null) {
				messageHolder.textViewMessageTimeStamp.setText(AppUtils.getRelativeFormattedDateTime(message.getTimestamp()));
			}

			if (messageHolder.imageViewReadStatus != null) {
				// Only inbound messages still flagged new show the marker. INVISIBLE keeps the
				// marker's space, so the row's layout does not shift between read and unread.
				messageHolder.imageViewReadStatus.setVisibility((message.isInbound() && message.isNew()) ? View.VISIBLE : View.INVISIBLE);
			}

			// The background is set in both branches so that a recycled row cannot keep the
			// inbound tint on an outbound message; none of this runs when the sender view is
			// missing.
			if (messageHolder.textViewMessageSender != null) {
				if (message.isInbound()) {
					// The inbound tint is chosen from the dark-mode setting at bind time.
					int bg = (ViewUtils.isDarkMode(context) ? R.color.darkInboundMessage : R.color.inboundMessage);
					messageHolder.textViewMessageSender.setText(context.getString(R.string.screen_messages_sender_inbound));
					messageHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, bg));
				} else {
					messageHolder.textViewMessageSender.setText(R.string.screen_messages_sender_outbound);
					messageHolder.itemView.setBackground(null);
				}
			}

		}

	}

	/**
	 * Reads the same list the adapter displays, so positions match those given to
	 * onBindViewHolder.
	 */
	public Text getMessage(int position) {
		return messages.get(position);
	}

	@Override
	public int getItemCount() {
		return (messages != null ? messages.size() : 0);
	}

	public class MessageViewHolder extends RecyclerView.ViewHolder {

		public TextView textViewMessageSender;
		public TextView textViewMessageTimeStamp;
		public TextView textViewMessageBody;
		public ImageView imageViewReadStatus;

		public MessageViewHolder(View itemView) {

			super(itemView);

			View separator = itemView.findViewById(R.id.separator);
			int separatorColor = (ViewUtils.isDarkMode(context) ? R.color.separatorColorSecondary : R.color.separatorColor);
			separator.setBackgroundColor(context.getResources().getColor(separatorColor));

			textViewMessageSender = itemView.findViewById(R.id.text_view_message_sender);
			textViewMessageTimeStamp = itemView.findViewById(R.id.text_view_message_time_stamp);
			textViewMessageBody = itemView.findViewById(R.id.text_view_message_body);
			imageViewReadStatus = itemView.findViewById(R.id.image_view_message_read);

			// Text colors are fixed at creation, so after a dark-mode change only newly created
			// holders pick up the new colors.
			int textColor = (ViewUtils.isDarkMode(context) ? R.color.lightTextColor : R.color.primaryTextColor);
			textViewMessageBody.setTextColor(context.getResources().getColor(textColor));
			textViewMessageSender.setTextColor(context.getResources().getColor(textColor));
			textViewMessageTimeStamp.setTextColor(context.getResources().getColor(textColor));

		}

	}

}
