/*
 * Shows the buyer numbers passed to newInstance as a list, with the currently selected number
 * highlighted. Tapping a number reaches onBuyerClicked through the adapter's callback; the
 * fragment then passes its own clock number and that buyer to the hosting activity, which must
 * implement OnBuyerClickedListener, and removes itself from the back stack. Tapping the
 * surrounding layout dismisses the list without choosing.
 */
package nl.ralsavel.pefaclock.controller.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.controller.activities.MainActivity;

public class BuyerListFragment extends Fragment implements OnBuyerClickedListener {

    public static final String TAG = "BuyerFragment";

    /**
     * Holds -1 until onCreateView reads the selected buyer from the arguments.
     */
    private int selectedBuyerNumber = -1;
    private int clockNumber;
    private ListView buyerList;
    private BuyerListAdapter buyerAdapter;
    private String[] buyerNumbers;

    /**
     * The argument keys written here must match those read in onCreateView.
     */
    public static BuyerListFragment newInstance(int selectedClockNumber, int buyerNumber, String[] buyerNumbers) {
        BuyerListFragment fragment = new BuyerListFragment();

        Bundle arguments = new Bundle();
        arguments.putInt("clockNumber", selectedClockNumber);
        arguments.putInt("selectedBuyerId", buyerNumber);
        arguments.putStringArray("buyerNumbers", buyerNumbers);

        fragment.setArguments(arguments);

        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_buyers, container, false);

        selectedBuyerNumber = getArguments().getInt("selectedBuyerId");
        clockNumber = getArguments().getInt("clockNumber");
        buyerNumbers = getArguments().getStringArray("buyerNumbers");

        buyerList = view.findViewById(R.id.buyers);

        // The fragment is given as the callback, so a tap on any row goes through onBuyerClicked
        // below.
        buyerAdapter = new BuyerListAdapter(getActivity(), buyerNumbers, selectedBuyerNumber, this);

        buyerList.setAdapter(buyerAdapter);

        RelativeLayout buyersLayout = view.findViewById(R.id.buyer_screen);
        buyersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).removeFromBackStack(TAG);
            }
        });

        return view;
    }

    /**
     * The clock number from the adapter is ignored, since the adapter always passes 0; the one
     * stored from the arguments is sent to the activity instead.
     */
    @Override
    public void onBuyerClicked(int clockNumber, int buyerNumber) {
        ((OnBuyerClickedListener)getActivity()).onBuyerClicked(this.clockNumber, buyerNumber);
        ((MainActivity)getActivity()).removeFromBackStack(TAG);
    }

    /**
     * Binds each buyer number string to one row, and uses the row's number to pick its background
     * and the value passed on a tap.
     */
    private static class BuyerListAdapter extends BaseAdapter {
        private Context context;
        /**
         * The constructor replaces this one-slot array with the array it is given.
         */
        private String[] buyers = new String[1];
        private int selectedBuyer;
        private OnBuyerClickedListener callback;

        public BuyerListAdapter(Context context, String[] buyers, int selectedBuyer, OnBuyerClickedListener callback) {
            this.context = context;
            this.selectedBuyer = selectedBuyer;
            this.callback = callback;
            this.buyers = buyers;
        }

        @Override
        public int getCount() {
            return buyers.length;
        }

        @Override
        public String getItem(int position) {
            return buyers[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows are inflated only when no recycled view is given; a recycled row reuses the
            // TextView stored in its tag.
            if (convertView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);

                convertView = layoutInflater.inflate(R.layout.item_buyer_list, null);

                holder = new ViewHolder();
                holder.text = convertView.findViewById(R.id.title);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(getItem(position));

            // Each row's text is parsed and compared with the selected number, so only matching
            // rows get the active background and every other row is reset to the normal one.
            if (Integer.valueOf(buyers[position]) == selectedBuyer) {
                holder.text.setBackgroundColor(ContextCompat.getColor(context, R.color.colorActiveBuyerBackground));
            } else {
                holder.text.setBackgroundColor(ContextCompat.getColor(context, R.color.colorBuyerBackground));
            }

            holder.text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clock number is sent as 0 because the fragment supplies the real one.
                    callback.onBuyerClicked(0, Integer.valueOf(getItem(position)));
                }
            });

            return convertView;
        }

        static class ViewHolder {
            public TextView text;
        }
    }
}
