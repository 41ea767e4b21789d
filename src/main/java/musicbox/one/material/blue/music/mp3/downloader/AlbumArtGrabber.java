/*
 * Looks up cover art for one song in the background, then loads it into one or more image views.
 * doInBackground sends "artist title" as a track search and takes the first image of the first
 * hit's album. It stores that URL on the Song only when no cover URL is set yet. onPostExecute
 * passes whatever cover URL the Song then holds to MainActivity's shared Picasso, with no_cover as
 * both placeholder and error image. When a layout manager is given, the load is skipped if the row
 * at position has left the screen.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.os.AsyncTask;
import android.support.v7.widget.GridLayoutManager;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class AlbumArtGrabber extends AsyncTask<Void, Void, Void> {

    private static final String API_URL = "https://api.spotify.com/v1/search";

    private Song song;
    private ImageView[] views;
    private GridLayoutManager layoutManager;
    private int position;

    public AlbumArtGrabber(Song song, GridLayoutManager layoutManager, int pos, ImageView... views) {
        this.song = song;
        this.views = views;
        this.layoutManager = layoutManager;
        position = pos;
    }

    /**
     * Leaves layoutManager null, so onPostExecute loads into the views without any visibility
     * check and position is never read.
     */
    public AlbumArtGrabber(Song song, ImageView... views) {
        this.song = song;
        this.views = views;
    }

    @Override
    protected Void doInBackground(Void... params) {
        String result;
        ApiCallHandler apiCallHandler = new ApiCallHandler();
        List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("q", song.getArtist() + " " + song.getTitle()));
        list.add(new BasicNameValuePair("type", "track"));
        result = apiCallHandler.makeServiceCall(API_URL, 1, list);
        // On a null response the cover URL stays as it was, null included.
        if (result != null) {
            try {
                JSONObject jsonObj = new JSONObject(result);
                // A missing key or an empty items or images array makes org.json throw
                // JSONException, which lands in the catch below. For example, a search with no
                // hits has an items array of length 0.
                String imgURL = jsonObj.getJSONObject("tracks").getJSONArray("items")
                        .getJSONObject(0).getJSONObject("album").getJSONArray("images")
                        .getJSONObject(0).getString("url");
                if (song.getCoverURL() == null)
                    song.setCoverURL(imgURL);
            } catch (JSONException e) {
                e.printStackTrace();
                // This marker is passed to Picasso in onPostExecute like any other URL; a cover
                // URL that is already set is kept here too.
                if (song.getCoverURL() == null)
                    song.setCoverURL("not_supported");
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // load only if the item is still visible
        if (layoutManager != null) {
            // The range check is inclusive: with rows 4 to 9 visible, position 9 loads and
            // position 10 is skipped, leaving its views untouched.
            if (position >= layoutManager.findFirstVisibleItemPosition()
                    && position <= layoutManager.findLastVisibleItemPosition()) {
                for (int i = 0; i < views.length; i++) {
                    MainActivity.getPicassoInstance().load(song.getCoverURL())
                            .placeholder(R.drawable.no_cover).error(R.drawable.no_cover).into(views[i]);
                }
            }
        } else {
            for (int i = 0; i < views.length; i++) {
                MainActivity.getPicassoInstance().load(song.getCoverURL())
                        .placeholder(R.drawable.no_cover).error(R.drawable.no_cover).into(views[i]);
            }
        }
    }
}
