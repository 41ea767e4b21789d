/*
 * Binds a list of Song objects to a RecyclerView grid, filling each row with artist, title,
 * duration, size, bitrate and cover art, and hands a tapped row's song to Player. setData, addData
 * and clear change the list without notifying the adapter, so refreshing the view is left to the
 * caller. Binding the last row calls DownloadService.search with the last query from MainActivity,
 * so scrolling to the end is what triggers that search.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class SongAdapter extends RecyclerView.Adapter<SongAdapter.ViewHolder> {
    private ArrayList<Song> mDataset = new ArrayList<Song>();
    private GridLayoutManager mLayoutManager;
    private DownloadService mDownloadService;

    public SongAdapter(GridLayoutManager layoutManager, DownloadService downloadService){
        mLayoutManager=layoutManager;
        mDownloadService=downloadService;
    }

    public void setData(ArrayList<Song> data){
        // ArrayList.clone makes a shallow copy: later changes to the caller's list don't reach the
        // adapter, but the Song objects are shared.
        mDataset=(ArrayList<Song>) data.clone();
    }
    public void addData(ArrayList<Song> data){
        for(Song song : data){
            mDataset.add(song);
        }
    }
    public void clear(){
        mDataset.clear();
    }

    /**
     * Looks up the six row views once per inflated row and registers itself as the click listener
     * of the whole row.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView mCoverArt;
        public TextView mArtistTitle;
        public TextView mTrackTitle;
        public TextView mTrackDuration;
        public TextView mTrackSize;
        public TextView mTrackBitrate;
        public ViewHolder(View v) {
            super(v);
            mCoverArt =(ImageView) v.findViewById(R.id.album_cover);
            mArtistTitle =(TextView) v.findViewById(R.id.artist_title);
            mTrackTitle =(TextView) v.findViewById(R.id.track_title);
            mTrackDuration =(TextView) v.findViewById(R.id.track_duration);
            mTrackSize =(TextView) v.findViewById(R.id.track_size);
            mTrackBitrate =(TextView) v.findViewById(R.id.track_bitrate);
            v.setOnClickListener(this);
        }
        @Override
        public void onClick(View v){
            // The position is read at click time rather than kept from binding, because a recycled
            // holder may have been rebound to another row since.
            Player.getInstance().setSong(mDataset.get(getAdapterPosition()));
        }
    }


    @Override
   public int getItemCount() {
        return mDataset.size();
    }

    @Override
    public void  onBindViewHolder(ViewHolder holder, final int position) {
        holder.mArtistTitle.setText(mDataset.get(position).getArtist());
        holder.mTrackTitle.setText(mDataset.get(position).getTitle());
        holder.mTrackDuration.setText(mDataset.get(position).getDurationString());
        if(mDataset.get(position).getDurationSec()!=0){
            holder.mTrackDuration.setText(Song.secToMin(mDataset.get(position).getDurationSec()));
        }else{
            holder.mTrackDuration.setText("");
        }
        // A size string from the server wins; otherwise bytes become megabytes with at most two
        // decimals, e.g. 3,500,000 / 1024 / 1024 = 3.3379 gives "3.34 Mb".
        if(!mDataset.get(position).getSizeString().equals("")){
            holder.mTrackSize.setText(mDataset.get(position).getSizeString()+" Mb");
        }else{
            if(mDataset.get(position).getSize()!=0){
                holder.mTrackSize.setText(
                        new DecimalFormat("#.##").format(mDataset.get(position).getSize()/1024f/1024f)+ " Mb");
            }else{
                holder.mTrackSize.setText("");
            }
        }
        // A zero bitrate blanks the field instead of showing "0 kbps".
        if(mDataset.get(position).getBitrate()!=0){
            holder.mTrackBitrate.setText(mDataset.get(position).getBitrate()+" kbps");
        }else{
            holder.mTrackBitrate.setText("");
        }

        // Resetting first keeps a recycled holder from showing the previous row's cover, and a
        // "not_supported" URL leaves this placeholder in place.
        holder.mCoverArt.setImageResource(R.drawable.no_cover);
        if(mDataset.get(position).getCoverURL()==null){ //Downloading album cover art via AlbumArtGrabber
            // A null URL hands the song, layout manager, row position and image view to an
            // AlbumArtGrabber task.
            new AlbumArtGrabber(mDataset.get(position), mLayoutManager, position,holder.mCoverArt).execute();
        }else{  //If album cover art exists then we use it
            //If cover art is supported:
            if(!mDataset.get(position).getCoverURL().equals("not_supported")){
                // Picasso shows no_cover while loading and again if the load fails.
                MainActivity.getPicassoInstance()
                        .load(mDataset.get(position).getCoverURL())
                        .placeholder(R.drawable.no_cover)
                        .error(R.drawable.no_cover)
                        .into(holder.mCoverArt);
            }
        }
        // Only binding the final row starts the search.
        if(position==getItemCount()-1){
            mDownloadService.search(MainActivity.getLastQuery(), false);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent supplies layout params, while attachToRoot is false because RecyclerView
        // attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.song_list_item, parent, false);
        return new ViewHolder(v);
    }
}
