/*
 * Shows a growing list of frame image paths as thumbnails in a RecyclerView. Callers append paths
 * through addFrame, onCreateViewHolder inflates one item layout per holder, and onBindViewHolder
 * passes the path at that position to Glide to load into the holder's image view.
 */
package app.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import com.quarero.dr.novatek.wh.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 视频帧缩略图适配器
 */
public class FrameThumbAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public Context context;
    /**
     * This list is public and mutable. Changing it directly, rather than through addFrame, sends
     * no change notification to the RecyclerView.
     */
    public List<String> frames = new ArrayList<>();
    public LayoutInflater inflater;

    public FrameThumbAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.frame_thumb_item, parent, false);
        return new ThumbHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ThumbHolder) {
            String path = frames.get(position);
            Glide.with(context).load(path).into(((ThumbHolder) holder).thumbView);
        }
    }

    @Override
    public int getItemCount() { return frames.size(); }

    /**
     * Paths are only ever appended, so the new item's index is size minus one: after a third path
     * is added, the adapter reports that item 2 was inserted.
     */
    public void addFrame(String path) {
        frames.add(path);
        notifyItemInserted(frames.size() - 1);
    }

    public final class ThumbHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public ThumbHolder(View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.frame_thumb);
        }
    }
}
