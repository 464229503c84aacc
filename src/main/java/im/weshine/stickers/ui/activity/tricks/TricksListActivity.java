/*
 * Lists tricks and opens a tapped trick's page. Two ViewModels come from this activity's
 * ViewModelProvider. The list LiveData fills the adapter. A row tap sets the trick id on the
 * detail ViewModel and starts a load, and the detail LiveData then opens WebViewActivity with the
 * returned url. Errors from either ViewModel show their message as a toast. The list load starts
 * last, after both observers are registered.
 */
package im.weshine.stickers.ui.activity.tricks;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.gif.R;
import im.weshine.stickers.bean.Resource;
import im.weshine.stickers.bean.Tricks;
import im.weshine.stickers.bean.TricksDetail;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.WebViewActivity;
import im.weshine.stickers.util.ImageLoader;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.viewmodle.TricksDetailViewModel;
import im.weshine.stickers.viewmodle.TricksListViewModel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 套路: the tricks from TricksListViewModel (image, name, description). A tap loads the trick's
 * detail through TricksDetailViewModel and opens its url in WebViewActivity.
 */
public class TricksListActivity extends BaseActivity {

    public static void start(Context context) {
        context.startActivity(new Intent(context, TricksListActivity.class));
    }

    private TricksListViewModel listViewModel;
    private TricksDetailViewModel detailViewModel;
    private TricksAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.list);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.emoji_tricks);
        findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new TricksAdapter(this);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycleView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // Scoped to this activity, so the ViewModels and their LiveData survive configuration
        // changes instead of being rebuilt.
        listViewModel = ViewModelProviders.of(this).get(TricksListViewModel.class);
        detailViewModel = ViewModelProviders.of(this).get(TricksDetailViewModel.class);
        // Observing with this activity as owner delivers updates only while it is started and
        // removes the observer on destroy.
        listViewModel.getTricksLiveData().observe(this, new Observer<Resource<Tricks[]>>() {
            @Override
            public void onChanged(Resource<Tricks[]> resource) {
                // A null resource is ignored. Any status other than SUCCESS or ERROR changes
                // nothing.
                if (resource == null) return;
                if (resource.getStatus() == Resource.State.SUCCESS && resource.getData() != null) {
                    // A SUCCESS with null data leaves the current list untouched.
                    adapter.setData(Arrays.asList(resource.getData()));
                } else if (resource.getStatus() == Resource.State.ERROR) {
                    ToastUtils.show(resource.getMsg());
                }
            }
        });
        detailViewModel.getDetailLiveData().observe(this, new Observer<Resource<TricksDetail>>() {
            @Override
            public void onChanged(Resource<TricksDetail> resource) {
                if (resource == null) return;
                // The page opens only for a detail with a non-empty url. A success without a url
                // does nothing and shows no toast.
                if (resource.getStatus() == Resource.State.SUCCESS && resource.getData() != null
                        && !TextUtils.isEmpty(resource.getData().url)) {
                    WebViewActivity.open(TricksListActivity.this, resource.getData().url);
                } else if (resource.getStatus() == Resource.State.ERROR) {
                    ToastUtils.show(resource.getMsg());
                }
            }
        });
        adapter.setOnTricksClickListener(new OnTricksClickListener() {
            @Override
            public void onTricksClick(Tricks tricks) {
                // Sets the id first, then starts the load. The result comes back through the
                // detail observer above, not here.
                detailViewModel.setTrickId(tricks.id);
                detailViewModel.loadDetail();
            }
        });
        // Called after both observers exist, so an early result is not missed.
        listViewModel.loadTricks();
    }

    /**
     * Carries row taps from the adapter back to the activity.
     */
    interface OnTricksClickListener {
        void onTricksClick(Tricks tricks);
    }

    static class TricksAdapter extends RecyclerView.Adapter<TricksHolder> {
        private final Context context;
        /**
         * The adapter's own list; setData replaces its contents wholesale.
         */
        private final ArrayList<Tricks> tricksList = new ArrayList<>();
        private OnTricksClickListener listener;

        TricksAdapter(Context context) {
            this.context = context;
        }

        void setData(List<Tricks> data) {
            tricksList.clear();
            // Copies the items, so the adapter does not keep the caller's Arrays.asList view of
            // the array. data must be non-null, which the list observer checks.
            tricksList.addAll(data);
            // Redraws every row, with no per-item change animation.
            notifyDataSetChanged();
        }

        void setOnTricksClickListener(OnTricksClickListener listener) {
            this.listener = listener;
        }

        @Override
        public TricksHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent without attaching, so the row gets the parent's layout
            // params and RecyclerView attaches it itself.
            return new TricksHolder(LayoutInflater.from(context).inflate(R.layout.item_tricks, parent, false));
        }

        @Override
        public void onBindViewHolder(TricksHolder holder, int position) {
            // Final so the click listener reports the item bound at this moment. Each rebind
            // replaces the listener with one for the new item.
            final Tricks tricks = tricksList.get(position);
            ImageLoader.load(holder.image, tricks.image);
            holder.name.setText(tricks.name);
            holder.desc.setText(tricks.desc);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so one set after binding still works.
                    // With no listener set, taps are ignored.
                    if (listener != null) {
                        listener.onTricksClick(tricks);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return tricksList.size();
        }
    }

    /**
     * Looks up the three row views once per inflated row, so binding does not search the view tree
     * again.
     */
    static class TricksHolder extends RecyclerView.ViewHolder {
        private final SimpleDraweeView image;
        private final TextView name;
        private final TextView desc;

        TricksHolder(View view) {
            super(view);
            image = (SimpleDraweeView) view.findViewById(R.id.imageTricks);
            name = (TextView) view.findViewById(R.id.textTricksName);
            desc = (TextView) view.findViewById(R.id.textTricksDesc);
        }
    }
}
