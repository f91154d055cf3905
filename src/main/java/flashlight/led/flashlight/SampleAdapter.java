package flashlight.led.flashlight;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Endless adapter of the mode items: position p shows item p % size, so that the list can be
 * scrolled either way from the positions MainActivity saves.
 */
public class SampleAdapter extends RecyclerView.Adapter<SampleAdapter.ViewHolder> {

    private final List<String> items;

    public SampleAdapter(List<String> items) {
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_mode, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textView.setText(items.get(position % items.size()));
        // A recycled view may carry the highlight that MainActivity gave the selected item.
        holder.textView.setTextColor(ContextCompat.getColor(holder.itemView.getContext(), R.color.text_lght));
        holder.circleView.setBackgroundResource(R.drawable.rectangle1);
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView textView;
        final View circleView;

        ViewHolder(View itemView) {
            super(itemView);
            textView = itemView.findViewById(R.id.item_tview);
            circleView = itemView.findViewById(R.id.circle_view);
        }
    }
}
