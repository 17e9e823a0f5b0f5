/*
 * Lists the auction channels a clock can listen to and routes the chosen channel, or a
 * synchronised pair of channels, to clocks by posting ChangedChannel events on the default
 * EventBus. The fragment is built through newInstance, whose clock number and selected channel are
 * read back from the arguments in onCreateView. Between onStart and onStop it receives Channel
 * events on the main thread and replaces matching rows when a channel reports CHANGED_CHANNEL. The
 * inner adapter drops channels with blank names, appends an entry for channel number 0, and on a
 * row click calls back either onAuctionClicked or onSynchronisedAuctionClicked, the latter
 * directly or after the user picks the clock pair 1-2 or 2-3. Both callbacks end by removing this
 * fragment from MainActivity's back stack.
 */
package nl.ralsavel.pefaclock.controller.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;
import nl.ralsavel.pefaclock.model.entities.ChangedChannel;
import nl.ralsavel.pefaclock.model.entities.Channel;
import nl.ralsavel.pefaclock.model.entities.Routing;
import nl.ralsavel.pefaclock.view.PefaIconTextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the adapter's click listener, so the adapter only reports positions and the routing
 * decisions happen here.
 */
public class AuctionFragment extends Fragment implements OnAuctionClickedListener {
    public static final String TAG = "AuctionFragment";

    private ClockChannelAdapter auctionsAdapter;
    private ListView auctionList;
    private int clockNumber;
    // Channel number that is connected to the clock that is clicked by the user, this will
    // be used so the selected channel can be given a different background to the rest
    private int selectedChannelNumber = -1;

    /**
     * The values go into the argument Bundle rather than fields so Android can restore them when
     * it recreates the fragment; the keys must match those read in onCreateView.
     */
    public static AuctionFragment newInstance(int clockNumber, int selectedChannel){
        AuctionFragment instance = new AuctionFragment();

        Bundle args = new Bundle();
        args.putInt("clockNumber", clockNumber);
        args.putInt("selectedChannel", selectedChannel);
        instance.setArguments(args);

        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_auctions, container, false);
        // Relies on the fragment having been built by newInstance; otherwise getArguments()
        // returns null and this line throws.
        selectedChannelNumber = getArguments().getInt("selectedChannel");
        clockNumber = getArguments().getInt("clockNumber");

        auctionList = rootView.findViewById(R.id.auctions);
        // The adapter takes the channel list as it is at this moment; later changes reach it only
        // through onChannelUpdateEvent.
        auctionsAdapter = new ClockChannelAdapter(getActivity(), Session.getInstance().getCurrentChannels(), selectedChannelNumber, this);
        auctionList.setAdapter(auctionsAdapter);

        PefaIconTextView closeFragmentButton = rootView.findViewById(R.id.auctions_close_button);
        closeFragmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).removeFromBackStack(AuctionFragment.TAG);
            }
        });

        TextView selectAuctionTitle = rootView.findViewById(R.id.auction_list_title);
        selectAuctionTitle.setText(Session.getInstance().getLabelTranslation(929, "?"));

        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so the fragment is never registered twice, and
        // Channel events sent while it is stopped are not seen.
        EventBus.getDefault().register(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onChannelUpdateEvent(Channel receivedChannel) {
        // Channel events of any other type are ignored by this list.
        if (receivedChannel.getCurrentType() == Channel.Type.CHANGED_CHANNEL) {
            auctionsAdapter.updateChannel(receivedChannel);
        }
    }

    @Override
    public void onAuctionClicked(int channelIndex) {
        // channelIndex is a position in the adapter's filtered list, not a channel number.
        Channel selectedChannel = auctionsAdapter.getChannel(channelIndex);

        // make here a change in the routing table so the clock will listen to the channel selected
        if (selectedChannel.getChannelNumber() != selectedChannelNumber) {
            // Posted only when the clicked channel differs from the one this clock already uses;
            // clicking the current channel just closes the fragment. Picking the trailing channel
            // 0 entry routes channel 0 to this clock.
            EventBus.getDefault().post(new ChangedChannel(selectedChannel,
                    new Routing(selectedChannel.getChannelNumber(), clockNumber)));
        }

        // close this fragment after pressing the button
        ((MainActivity) getActivity()).removeFromBackStack(AuctionFragment.TAG);
    }

    /**
     * User clicks on an auction, which was set to go as a synchronized pair of channels
     *
     * @param channelIndex           the index number of the clicked channel
     * @param primaryChannelClock    clock number for the primary synchronised channel
     * @param secondaryChannelClock  clock number for the secondary synchronised channel
     */
    @Override
    public void onSynchronisedAuctionClicked(int channelIndex, int primaryChannelClock, int secondaryChannelClock) {
        Channel selectedChannel = auctionsAdapter.getChannel(channelIndex);
        ChangedChannel firstChangedChannel;
        ChangedChannel secondChangedChannel = null;

        // If the clicked channel is the pair's primary, it goes to primaryChannelClock and its
        // secondary partner to secondaryChannelClock; otherwise the clicked one is treated as the
        // secondary. With primary 5, secondary 6 and clocks 1 and 2, clicking channel 6 routes 6
        // to clock 2 and 5 to clock 1.
        if (selectedChannel.getChannelNumber() == selectedChannel.getPrimarySynchronisedChannelNumber()) {
            firstChangedChannel = new ChangedChannel(selectedChannel,
                    new Routing(selectedChannel.getChannelNumber(), primaryChannelClock));

            // The partner is searched in Session's full channel list, not the adapter's filtered
            // one, so a partner with a blank name is still found; the loop does not break, so the
            // last match wins.
            for (Channel channel : Session.getInstance().getCurrentChannels()) {
                if (channel.getChannelNumber() == selectedChannel.getSecondarySynchronisedChannelNumber()) {
                    secondChangedChannel = new ChangedChannel(channel,
                            new Routing(channel.getChannelNumber(), secondaryChannelClock));
                }
            }
        } else {
            firstChangedChannel = new ChangedChannel(selectedChannel,
                    new Routing(selectedChannel.getChannelNumber(), secondaryChannelClock));

            for (Channel channel : Session.getInstance().getCurrentChannels()) {
                if (channel.getChannelNumber() == selectedChannel.getPrimarySynchronisedChannelNumber()) {
                    secondChangedChannel = new ChangedChannel(channel,
                            new Routing(channel.getChannelNumber(), primaryChannelClock));
                }
            }
        }

        // make here a change in the routing table so the clocks will listen to the channels selected
        EventBus.getDefault().post(firstChangedChannel);
        // If no partner channel was found, only the clicked channel is rerouted. Unlike the
        // single-channel case, both events are posted even when the routing is unchanged.
        if (secondChangedChannel != null) {
            EventBus.getDefault().post(secondChangedChannel);
        }

        // close this fragment after pressing the button
        ((MainActivity) getActivity()).removeFromBackStack(AuctionFragment.TAG);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here stops event delivery to a fragment that is no longer visible.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Being a static class, it holds the callback instead of an implicit reference to the
     * fragment.
     */
    private static class ClockChannelAdapter extends BaseAdapter {
        private Context context;
        private ArrayList<Channel> channels = new ArrayList<>();
        private int selectedChannel;
        private OnAuctionClickedListener callback;

        public ClockChannelAdapter(Context context, ArrayList<Channel> channels,
                                   int selectedChannel, OnAuctionClickedListener callback) {
            this.context = context;
            this.selectedChannel = selectedChannel;
            this.callback = callback;

            filterChannels(channels);
        }

        /**
         * Rebuilds the list from scratch; with names "A", " " and "B" the result is A, B and then
         * the channel 0 entry, for a count of 3. A channel with a null name would make trim throw.
         */
        private void filterChannels(ArrayList<Channel> newChannels){
            this.channels = new ArrayList<>();
            for(int i = 0; i < newChannels.size(); i++){
                // Skip channels with an empty name
                if(newChannels.get(i).getChannelName().trim().length() > 0){
                    this.channels.add(newChannels.get(i));
                }
            }

            // add an entry for no auction at the end
            this.channels.add(new Channel(0));
        }

        /**
         * Replaces only the first entry with the same channel number; an update for a channel not
         * in the list is dropped. No blank-name filtering happens here, so an update can leave a
         * row with an empty title.
         */
        public void updateChannel(Channel updatedChannel) {
            for (int i = 0; i < channels.size(); i++) {
                if (updatedChannel.getChannelNumber() == channels.get(i).getChannelNumber()) {
                    channels.set(i, updatedChannel);
                    notifyDataSetChanged();

                    break;
                }
            }
        }

        @Override
        public int getCount() {
            return channels.size();
        }

        @Override
        public String getItem(int position) {
            // The channel name is what each row shows as its title.
            return channels.get(position).getChannelName();
        }

        public Channel getChannel(int position) {
            return channels.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids are not tied to a channel and change if entries
            // move.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.item_auction_list, null);
                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.title);

                holder.synchronisedClockSelectContainer = convertView.findViewById(R.id.channel_synchronised_clock_select_container);
                holder.cancelSynchronisedClockSelection = convertView.findViewById(R.id.channel_select_synchronised_clock_cancel);
                holder.clock1And2 = convertView.findViewById(R.id.channel_select_clock_1_2);
                holder.clock2And3 = convertView.findViewById(R.id.channel_select_clock_2_3);

                // The holder is stored on the view so a recycled row skips the findViewById calls.
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(getItem(position));
            // A row recycled for another channel may still show the clock choice it had for the first.
            if (holder.channelNumber != getChannel(position).getChannelNumber()) {
                // The reset runs only when the row now shows a different channel, so an open clock
                // choice stays visible when notifyDataSetChanged rebinds the same channel.
                holder.channelNumber = getChannel(position).getChannelNumber();
                holder.text.setVisibility(View.VISIBLE);
                holder.synchronisedClockSelectContainer.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind so they capture this bind's position and
            // holder; a recycled row would otherwise report the position it had before.
            holder.cancelSynchronisedClockSelection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    holder.text.setVisibility(View.VISIBLE);
                    holder.synchronisedClockSelectContainer.setVisibility(View.GONE);
                }
            });

            holder.clock1And2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clocks 1 and 2 are passed as the primary and secondary clocks; the row is
                    // then returned to its plain title.
                    callback.onSynchronisedAuctionClicked(position, 1, 2);

                    holder.text.setVisibility(View.VISIBLE);
                    holder.synchronisedClockSelectContainer.setVisibility(View.GONE);
                }
            });

            holder.clock2And3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callback.onSynchronisedAuctionClicked(position, 2, 3);

                    holder.text.setVisibility(View.VISIBLE);
                    holder.synchronisedClockSelectContainer.setVisibility(View.GONE);
                }
            });

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A synchronised channel (primary synchronised number above 0) opens the
                    // inline clock choice when at least three clocks are allowed, and goes
                    // straight to clocks 1 and 2 when two are allowed. With two clocks allowed and
                    // primary channel 5, a click routes the pair at once with no prompt. Setting
                    // the title INVISIBLE keeps its space, so the row does not shrink while the
                    // choice is shown.
                    if (channels.get(position).getPrimarySynchronisedChannelNumber() > 0 &&
                            Session.getInstance().getNumberOfClocksAllowed() >= 3) {
                        holder.text.setVisibility(View.INVISIBLE);
                        holder.synchronisedClockSelectContainer.setVisibility(View.VISIBLE);
                    } else if (channels.get(position).getPrimarySynchronisedChannelNumber() > 0 &&
                            Session.getInstance().getNumberOfClocksAllowed() >= 2) {
                        callback.onSynchronisedAuctionClicked(position, 1, 2);
                    } else { // Not a synchronised channel or fewer than 2 clocks allowed
                        callback.onAuctionClicked(position);
                    }
                }
            });

            // Check if the selected channel is the current item and if so, give a different background
            if (getChannel(position).getChannelNumber() == selectedChannel) {
                // Highlights the row whose channel number matches the one passed in at creation,
                // which can be the channel 0 entry when that is the clock's current channel.
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimaryLight));
            } else {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorAuctionItem));
            }

            return convertView;
        }

        /**
         * Holds the child views of one row; channelNumber starts at 0 on a new holder.
         */
        static class ViewHolder {
            public TextView text;
            /** The channel the row was last bound to. */
            public int channelNumber;

            public LinearLayout synchronisedClockSelectContainer;
            public TextView cancelSynchronisedClockSelection;
            public TextView clock1And2;
            public TextView clock2And3;
        }
    }
}
