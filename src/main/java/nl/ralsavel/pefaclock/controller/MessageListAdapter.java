package nl.ralsavel.pefaclock.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.model.entities.MessageListItem;

/**
 * Binds the messages of the top bar's message list in arrival order; MainActivity lays the list
 * out inverted, so the newest message is on top.
 */
public class MessageListAdapter extends RecyclerView.Adapter<MessageListAdapter.MessageViewHolder> {
    private ArrayList<MessageListItem> messageListItems = new ArrayList<>();
    /**
     * The short text of each item, at the same index; the last one is the newest message.
     */
    private ArrayList<String> messageList = new ArrayList<>();

    @Override
    public MessageViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_message_list, viewGroup, false);
        return new MessageViewHolder(v);
    }

    @Override
    public void onBindViewHolder(MessageViewHolder holder, int i) {
        MessageListItem item = messageListItems.get(i);
        holder.time.setText(item.getTime());
        holder.auction.setText(item.getAuctionName());
        holder.message.setText(item.getMessage());
    }

    @Override
    public int getItemCount() {
        return messageListItems.size();
    }

    /**
     * Fills in the blank fields of the item, adds it and returns its short text ("time message").
     * An item without message text is not added, and null is returned.
     */
    public String fixAndAddMessage(MessageListItem item) {
        if (item.getMessage() == null || item.getMessage().length() == 0) {
            return null;
        }
        if (item.getTime() == null) {
            item.setTime("");
        }
        // Without an auction name the auction code is shown.
        if (item.getAuctionName() == null || item.getAuctionName().length() == 0) {
            item.setAuctionName(item.getAuction() != null ? item.getAuction() : "");
        }

        String shortMessage = String.format("%s %s", item.getTime(), item.getMessage()).trim();
        messageListItems.add(item);
        messageList.add(shortMessage);
        notifyItemInserted(messageListItems.size() - 1);
        return shortMessage;
    }

    public ArrayList<String> getMessageList() {
        return messageList;
    }

    class MessageViewHolder extends RecyclerView.ViewHolder {
        private TextView time;
        private TextView auction;
        private TextView message;

        MessageViewHolder(View itemView) {
            super(itemView);
            time = itemView.findViewById(R.id.message_list_item_time);
            auction = itemView.findViewById(R.id.message_list_item_auction);
            message = itemView.findViewById(R.id.message_list_item_text);
        }
    }
}
