package nl.ralsavel.pefaclock.controller;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.Session;
import nl.ralsavel.pefaclock.Utilities;
import nl.ralsavel.pefaclock.model.entities.Buyer;
import nl.ralsavel.pefaclock.model.entities.Transaction;

/**
 * Binds the transactions of a clock's channel, newest first. In personal mode only the
 * transactions of the session's own buyers are shown.
 */
public class TransactionListAdapter extends RecyclerView.Adapter<TransactionListAdapter.TransactionViewHolder> {
    /**
     * All transactions in arrival order. The Transaction objects are shared with the channel, the
     * list itself is not, so adding here does not add to the channel a second time.
     */
    private ArrayList<Transaction> transactions = new ArrayList<>();
    /**
     * The rows shown, newest first, rebuilt from transactions by updateShownTransactions.
     */
    private ArrayList<Transaction> shownTransactions = new ArrayList<>();
    private boolean isPersonal;

    @Override
    public TransactionViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_transaction_list, viewGroup, false);
        return new TransactionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TransactionViewHolder holder, int i) {
        Transaction transaction = shownTransactions.get(i);

        holder.vessel.setText(transaction.getVessel() != null ? transaction.getVessel() : "");
        holder.articleAndCalibre.setText(String.format("%s %s",
                transaction.getArticle() != null ? Utilities.capitalize(transaction.getArticle()) : "",
                transaction.getCalibre() != null ? transaction.getCalibre() : "").trim());
        holder.boxes.setText(String.valueOf(transaction.getNumberOfBoxes()).concat(transaction.isRestBoxBought() ? "+R" : ""));
        holder.weight.setText(Utilities.formatFloat(transaction.getWeight(), transaction.getWeightDecimals(), true, true));
        holder.price.setText(Utilities.formatFloat(transaction.getPrice(), transaction.getPriceDecimals(), true, true));

        // The local price is the price in the preferred currency with the channel uplift, worked
        // out as on the clock; it stays blank when neither a conversion nor an uplift applies.
        if (!transaction.isMainCurrencyIsPreferredCurrency() || transaction.getPriceUpliftPercentage() > 0 || transaction.getPriceUpliftperWeightUnit() > 0) {
            int decimals = 1f / transaction.getConversionRate() > 1.25f ? 2 : transaction.getPriceDecimals();
            float localPrice = transaction.getPrice() * transaction.getConversionRate();
            localPrice += transaction.getPriceUpliftPercentage() > 0 ? localPrice * (transaction.getPriceUpliftPercentage() / 100f) : 0;
            localPrice += transaction.getPriceUpliftperWeightUnit();
            holder.localPrice.setText(Utilities.formatFloat(Utilities.roundDecimals(localPrice, decimals), decimals, true, true));
        } else {
            holder.localPrice.setText("");
        }

        holder.buyer.setText(transaction.getBuyer() != null ? transaction.getBuyer() : "");
    }

    @Override
    public int getItemCount() {
        return shownTransactions.size();
    }

    /**
     * Shows the given transactions; the list is copied, the transactions are not.
     */
    public void setTransactions(ArrayList<Transaction> transactions) {
        this.transactions = transactions == null ? new ArrayList<>() : new ArrayList<>(transactions);
        updateShownTransactions();
    }

    public void addTransaction(Transaction transaction) {
        transactions.add(transaction);
        updateShownTransactions();
    }

    /**
     * Copies the fields a changed-transaction message carries onto the transaction with the same
     * id. Vessel, decimals, conversion and uplift stay as they were. An unknown id changes nothing.
     */
    public void updateTransaction(Transaction changed) {
        for (Transaction transaction : transactions) {
            if (transaction.getTransactionId() == changed.getTransactionId()) {
                transaction.setNumberOfBoxes(changed.getNumberOfBoxes());
                transaction.setRestBoxBought(changed.isRestBoxBought());
                transaction.setWeight(changed.getWeight());
                transaction.setPrice(changed.getPrice());
                transaction.setBuyerNumber(changed.getBuyerNumber());
                transaction.setBuyer(changed.getBuyer());
                transaction.setArticleCode(changed.getArticleCode());
                transaction.setArticle(changed.getArticle());
                transaction.setCalibre(changed.getCalibre());
                updateShownTransactions();
                return;
            }
        }
    }

    public void clear() {
        transactions = new ArrayList<>();
        updateShownTransactions();
    }

    /**
     * True shows only the transactions bought by one of the session's buyers.
     */
    public void setIsPersonal(boolean isPersonal) {
        this.isPersonal = isPersonal;
        updateShownTransactions();
    }

    private void updateShownTransactions() {
        shownTransactions = new ArrayList<>();
        for (int i = transactions.size() - 1; i >= 0; i--) {
            if (!isPersonal || isOwnTransaction(transactions.get(i))) {
                shownTransactions.add(transactions.get(i));
            }
        }
        notifyDataSetChanged();
    }

    private boolean isOwnTransaction(Transaction transaction) {
        // Before a login answer the session has no buyer list; then no transaction is own.
        if (Session.getInstance().getBuyers() == null) {
            return false;
        }
        for (Buyer buyer : Session.getInstance().getBuyers()) {
            if (buyer.getBuyerNumber() == transaction.getBuyerNumber()) {
                return true;
            }
        }
        return false;
    }

    class TransactionViewHolder extends RecyclerView.ViewHolder {
        private TextView vessel;
        private TextView articleAndCalibre;
        private TextView boxes;
        private TextView weight;
        private TextView price;
        private TextView localPrice;
        private TextView buyer;

        TransactionViewHolder(View itemView) {
            super(itemView);
            vessel = itemView.findViewById(R.id.transaction_vessel);
            articleAndCalibre = itemView.findViewById(R.id.transaction_article_and_calibre);
            boxes = itemView.findViewById(R.id.transaction_boxes);
            weight = itemView.findViewById(R.id.transaction_weight);
            price = itemView.findViewById(R.id.transaction_price);
            localPrice = itemView.findViewById(R.id.transaction_local_price);
            buyer = itemView.findViewById(R.id.transaction_buyer);
        }
    }
}
