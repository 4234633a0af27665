/*
 * Shows audio rows from a media cursor in a RecyclerView, with title, artist, album, album
 * artwork, a selection marker and a play button. Rows are read by fixed column positions rather
 * than by name. Glide loads the artwork from the album-art content URI with disk caching off and a
 * string signature per audio id. Two maps kept across binds record the id each path last had and
 * the signature of each id. When a new cursor gives a known path a different id, swapCursor gives
 * that id a fresh signature, so its artwork is fetched again instead of served from the memory
 * cache.
 */
package com.galvolix.mediapicker.view.adapter;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.signature.StringSignature;
import com.galvolix.mediapicker.R;
import com.galvolix.mediapicker.util.Utils;

import java.util.HashMap;
import java.util.Map;

public class AudioAdapter extends MediaAdapter<AudioAdapter.ViewHolder> {

    /**
     * Base URI for album art; each row appends its album id.
     */
    private static final Uri ARTWORK_CONTENT_URI = Uri.parse("content://media/external/audio/albumart");

    /**
     * Drawable used while loading, on error and as the fallback; 0 selects the built-in audio
     * icon.
     */
    private int mPlaceHolder;
    /**
     * Path to the id it was last bound with, filled only for rows with a non-empty path.
     */
    private Map<String, Long> mAudiIdMap = new HashMap<>();
    /**
     * Id to Glide signature string; a new string makes Glide treat the artwork as a different
     * image.
     */
    private Map<Long, String> mAudiSignature = new HashMap<>();

    public AudioAdapter(Context context, Cursor cursor, int placeHolder) {
        super(context, cursor);
        mPlaceHolder = placeHolder;
    }

    /**
     * Skips binding while the hosting activity is finishing, so no image loads start for a closing
     * screen.
     */
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, Cursor cursor) {
        Context context = getContext();
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isFinishing()) return;
        }
        viewHolder.bind(cursor);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.mpick_audio_item, parent, false);
        ViewHolder viewHolder = new ViewHolder(v);
        // Tags the view with its holder, so the holder can be looked up from the view.
        v.setTag(viewHolder);
        return viewHolder;
    }

    /**
     * Fast-scroll bubble text: the first character of the title, or of the file name without
     * extension when the title is empty. Example: title "Blue" gives "B"; a null cursor or an
     * empty name gives "".
     */
    @Override
    public String getTextToShowInBubble(int pos) {
        Cursor cursor = getItemAtPosition(pos);

        String sectionName = "";
        if (cursor != null) {
            // column 0: title, column 1: path
            String title = cursor.getString(0);
            String path = cursor.getString(1);

            if (TextUtils.isEmpty(title)) {
                title = Utils.getNameWithoutExtension(path);
            }

            if (!TextUtils.isEmpty(title)) {
                char section = title.charAt(0);
                sectionName = String.valueOf(section);
            }
        }
        return sectionName;
    }

    /**
     * Walks every row of the new cursor. Example: path /a.mp3 was bound as id 5 and now arrives as
     * id 8, so id 8 gets a nanoTime signature and the method returns true. The walk leaves the
     * cursor past its last row; binding moves it back to a position.
     */
    private boolean isDataChanged(Cursor mediaCursor) {
        boolean isChanged = false;
        if (mediaCursor != null && mediaCursor.getCount() > 0) {
            boolean atFirst = mediaCursor.moveToFirst();
            if (atFirst) {
                do {
                    // column 9: id, column 1: path
                    long id = mediaCursor.getLong(9);
                    String path = mediaCursor.getString(1);
                    // The stored Long is unboxed here, so ids are compared by value.
                    if (mAudiIdMap.containsKey(path) && mAudiIdMap.get(path) != id) {
                        mAudiSignature.put(id, String.valueOf(System.nanoTime()));
                        isChanged = true;
                    }
                } while (mediaCursor.moveToNext());
            }
        }
        return isChanged;
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // Scans before the base swap, so fresh signatures are in place when rows rebind.
        if (isDataChanged(newCursor)) {
            this.notifyDataSetChanged();
        }
        return super.swapCursor(newCursor);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        View mView;
        ImageView mArtworkView;
        ImageView mIcPlay;
        TextView mTitle;
        TextView mArtist;
        TextView mAlbum;
        FrameLayout mActive, mPlayer;

        ViewHolder(View v) {
            super(v);
            mView = v;
            mArtworkView = v.findViewById(R.id.photo);
            mIcPlay = v.findViewById(R.id.ic_play);
            mTitle = v.findViewById(R.id.tv_audio_title);
            mArtist = v.findViewById(R.id.tv_audio_artist);
            mAlbum = v.findViewById(R.id.tv_audio_album);
            mPlayer = v.findViewById(R.id.play);
            mActive = v.findViewById(R.id.mpick_active);
        }

        /**
         * MediaStore's unknown marker for artist or album is replaced with the localized unknown
         * text.
         */
        void bind(Cursor audio) {
            if (audio == null) return;

            // columns: 0 title, 1 path, 2 artist, 3 album, 4 album id, 9 id
            String title = audio.getString(0);
            String artist = audio.getString(2);
            String album = audio.getString(3);
            String path = audio.getString(1);

            long id = audio.getLong(9);

            if (TextUtils.isEmpty(title)) {
                title = Utils.getNameWithoutExtension(path);
            }

            if (TextUtils.equals(MediaStore.UNKNOWN_STRING, artist)) {
                artist = getContext().getString(R.string.mpick_unknown);
            }

            if (TextUtils.equals(MediaStore.UNKNOWN_STRING, album)) {
                album = getContext().getString(R.string.mpick_unknown);
            }

            mTitle.setText(title);
            mArtist.setText(artist);
            mAlbum.setText(album);
            long albumId = audio.getLong(4);

            // The first bind of an id creates its signature, and later binds reuse it, so the
            // artwork stays cached until isDataChanged replaces the signature.
            if (!mAudiSignature.containsKey(id)) {
                mAudiSignature.put(id, String.valueOf(System.nanoTime()));
            }

            if (isSelected(id)) {
                mActive.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE, so the row keeps the marker's space.
                mActive.setVisibility(View.INVISIBLE);
            }

            if (!TextUtils.isEmpty(path)) {
                int placeholder = mPlaceHolder != 0 ? mPlaceHolder : R.drawable.mpick_audio_icon;
                Uri uri = ContentUris.withAppendedId(ARTWORK_CONTENT_URI, albumId);
                // Disk caching is off, so only the memory cache applies, keyed in part by the
                // signature.
                Glide.with(getContext()).load(uri).fallback(placeholder).error(placeholder).placeholder(placeholder)
                        .diskCacheStrategy(DiskCacheStrategy.NONE).signature(new StringSignature(mAudiSignature.get(id))).into(mArtworkView);
                // Records the id for this path, so the next cursor can be compared against it.
                mAudiIdMap.put(path, id);
            }

            mIcPlay.setColorFilter(ContextCompat.getColor(getContext(), R.color.mpick_ic_play_color_filter), PorterDuff.Mode.SRC_ATOP);

            // Listeners are set on every bind, and the position is read at click time, so a click
            // reports the row's current adapter position.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        listener.onClick(mView, getAdapterPosition());
                    }
                }
            });

            mView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        return listener.onLongClick(mView, getAdapterPosition());
                    }
                    return false;
                }
            });

            mPlayer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    OnItemClickListener listener = getOnItemClickListener();
                    if (listener != null) {
                        listener.onPlayClick(mView, getAdapterPosition());
                    }
                }
            });


        }
    }
}
