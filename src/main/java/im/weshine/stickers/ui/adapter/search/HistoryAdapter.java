/*
 * Keeps search keywords in a SearchHis that the constructor loads from a private file and that is
 * rewritten after every add, remove or clear. The list shows either the first FOLDED_COUNT
 * keywords or all of them, depending on showAll. Each change recomputes getHistoryState and passes
 * it to the delete listener, which lets the screen switch its footer action. Row taps hand the
 * keyword's TextView to the item listener, and a row's delete button removes that keyword at its
 * current adapter position.
 */
package im.weshine.stickers.ui.adapter.search;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.SearchHis;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Search history, newest first, kept in a file so it survives restarts. Folded it shows the first
 * FOLDED_COUNT keywords. getHistoryState(): 0 no history, 1 some keywords hidden (offer "show
 * all"), 2 every keyword shown (offer "clear").
 */
public class HistoryAdapter extends RecyclerView.Adapter {
    /**
     * Passed to SearchHis both for a new history and when restoring a saved one.
     */
    private static final int MAX_SIZE = 10;
    private static final int FOLDED_COUNT = 3;
    private static final String FILE_NAME = "search_history";

    private Context context;
    private File file;
    private SearchHis<String> history;
    private boolean showAll = false;
    private OnItemClickListener itemClickListener;
    private OnHistoryDeleteListener deleteListener;

    public HistoryAdapter(Context context) {
        super();
        this.context = context;
        this.file = new File(context.getFilesDir(), FILE_NAME);
        this.history = load(file);
    }

    @SuppressWarnings("unchecked")
    private static SearchHis<String> load(File file) {
        if (file.isFile()) {
            ObjectInputStream in = null;
            try {
                in = new ObjectInputStream(new FileInputStream(file));
                // The saved object's items are re-wrapped in a new SearchHis built with the
                // current MAX_SIZE. A missing class, a corrupt file or a wrong type lands in the
                // catch and falls through to an empty history.
                return new SearchHis<>(MAX_SIZE, ((SearchHis<String>) in.readObject()).getItems());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (in != null) in.close();
                } catch (Exception ignored) {
                }
            }
        }
        return new SearchHis<>(MAX_SIZE, null);
    }

    private void save() {
        ObjectOutputStream out = null;
        try {
            // Writes the whole history over the old file. A failed write is only logged, so memory
            // and file can differ until the next successful save.
            out = new ObjectOutputStream(new FileOutputStream(file));
            out.writeObject(history);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) out.close();
            } catch (Exception ignored) {
            }
        }
    }

    public int getHistoryState() {
        if (history.size() == 0) {
            return 0;
        }
        // Example: 5 keywords while folded give 1, and after showAllHistory they give 2; 2
        // keywords give 2 even when folded, since all of them fit.
        return !showAll && history.size() > FOLDED_COUNT ? 1 : 2;
    }

    /**
     * Saves the history and tells the delete listener the new state.
     */
    private void historyChanged() {
        // Saved before notifying, so the file already matches what the list and the listener see.
        save();
        notifyDataSetChanged();
        if (deleteListener != null) {
            deleteListener.onHistoryDelete(getHistoryState());
        }
    }

    public void addHistory(String keyword) {
        history.insertRecent(keyword);
        historyChanged();
    }

    public void removeHistory(int position) {
        history.removeItem(position);
        historyChanged();
    }

    public void clearHistory() {
        history.clear();
        // Reset so the next history starts folded again.
        showAll = false;
        historyChanged();
    }

    public void showAllHistory() {
        // showAll is not saved, so a new adapter always starts folded.
        showAll = true;
        notifyDataSetChanged();
        if (deleteListener != null) {
            deleteListener.onHistoryDelete(getHistoryState());
        }
    }

    /**
     * Drops the listeners (they hold the screen) once the screen is destroyed.
     */
    public void release() {
        itemClickListener = null;
        deleteListener = null;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_search_history, parent, false);
        return new HistoryItemHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder v, int position) {
        if (!(v instanceof HistoryItemHolder)) return;
        final HistoryItemHolder holder = (HistoryItemHolder) v;
        holder.textView.setText(history.getItem(position));
        holder.textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(holder.textView);
                }
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at click time because earlier removals shift rows.
                // NO_POSITION means the row is being removed or laid out, so the click is ignored.
                int pos = holder.getAdapterPosition();
                if (pos != RecyclerView.NO_POSITION) {
                    removeHistory(pos);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // Example: 7 keywords while folded show 3 rows; with showAll they show all 7.
        return showAll ? history.size() : Math.min(history.size(), FOLDED_COUNT);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnHistoryDeleteListener(OnHistoryDeleteListener listener) {
        this.deleteListener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(TextView textView);
    }

    public interface OnHistoryDeleteListener {
        /**
         * Receives getHistoryState's value (0, 1 or 2), not a count.
         */
        void onHistoryDelete(int historyCount);
    }

    static class HistoryItemHolder extends RecyclerView.ViewHolder {
        private final TextView textView;
        private final View deleteButton;

        HistoryItemHolder(View view) {
            super(view);
            textView = (TextView) view.findViewById(R.id.text_history);
            deleteButton = view.findViewById(R.id.btn_delete_history);
        }
    }
}
