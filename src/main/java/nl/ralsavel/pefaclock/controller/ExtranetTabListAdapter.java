package nl.ralsavel.pefaclock.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import nl.ralsavel.pefaclock.R;
import nl.ralsavel.pefaclock.model.entities.ExtranetColumn;

/**
 * Binds the extranet's section tabs (main -1) or sub-section tabs (main 1). A tab shows its
 * column's tag content; a tap selects it and reports it with the main value given here.
 */
public class ExtranetTabListAdapter extends RecyclerView.Adapter<ExtranetTabListAdapter.TabViewHolder> {
    private ArrayList<ExtranetColumn> sections = new ArrayList<>();
    private Context context;
    private ExtranetSectionClickedListener listener;
    private int main;

    public interface ExtranetSectionClickedListener {
        void onExtranetSectionClicked(ExtranetColumn extranetColumn, int main);
    }

    public ExtranetTabListAdapter(Context context, ExtranetSectionClickedListener listener, int main) {
        this.context = context;
        this.listener = listener;
        this.main = main;
    }

    @Override
    public TabViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_extranet_tab, viewGroup, false);
        return new TabViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final TabViewHolder holder, int i) {
        ExtranetColumn section = sections.get(i);
        holder.title.setText(section.getTag() != null ? section.getTag().getContent() : "");
        holder.title.setBackgroundColor(ContextCompat.getColor(context, section.isSelected() ? R.color.colorItemSelectedBackground : android.R.color.transparent));

        holder.title.setOnClickListener(view -> {
            // The position is read at click time, because the list may have changed since binding.
            int position = holder.getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            select(position);
            listener.onExtranetSectionClicked(sections.get(position), main);
        });
    }

    @Override
    public int getItemCount() {
        return sections.size();
    }

    /**
     * Shows the given tabs with the one at selectedIndex selected. Nothing is reported.
     */
    public void setSectionList(ArrayList<ExtranetColumn> sections, int selectedIndex) {
        this.sections = sections;
        select(selectedIndex);
    }

    private void select(int selectedIndex) {
        for (int i = 0; i < sections.size(); i++) {
            sections.get(i).setSelected(i == selectedIndex);
        }
        notifyDataSetChanged();
    }

    class TabViewHolder extends RecyclerView.ViewHolder {
        private TextView title;

        TabViewHolder(View itemView) {
            super(itemView);
            title = itemView.findViewById(R.id.extranet_tab_title);
        }
    }
}
