/*
 * Talks to a music service's JSON API over URLConnection: it obtains an access token in two
 * requests, runs paged searches that return Song lists, and turns a track ID into a download URL.
 * All state is static: mToken is fetched lazily by the first search and then reused by later
 * searches and by getDownloadURL, which never fetches one itself. mCurrentRequest and mCurrentPage
 * hold the last search so that parseJson can repeat it after renewing the token. Network and JSON
 * failures are printed and reported as null, or as false from getToken, rather than thrown.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZaycevSearchEngine {
    private static final String SALT = "YOUR_SALT";
    private static final String BASE_TOKEN_URL = "https://zaycev.net/external/hello";
    private static final String REAL_TOKEN_URL = "https://zaycev.net/external/auth";
    private static final String SEARCH_URL     = "https://zaycev.net/external/search";
    private static final String DOWNLOAD_URL   = "https://zaycev.net/external/download";
    private static String mToken = "";
    private static String mCurrentRequest;
    private static int mCurrentPage;
    /**
     * Set while parseJson repeats a search after renewing the token, so that it renews only once.
     */
    private static boolean mRenewed;


    /**
     * Two requests: the first returns a code, the second sends that code with the MD5 hex of code
     * plus SALT and returns the access token; true only when both succeed.
     */
    private static boolean getToken(){
        try {
            URL url = new URL(BASE_TOKEN_URL);
            URLConnection connection = url.openConnection();
            // Connect and read each time out after 10 seconds, raising an IOException that makes
            // the method return false.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            // Lines are joined without their breaks, which leaves the JSON body parseable.
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();
            String jsonstr;
            while ((line = rd.readLine())!=null) {
                sb.append(line);
            }
            rd.close();
            jsonstr=sb.toString();
            JSONObject jsonResponse = new JSONObject(jsonstr);
            // get(...).toString() accepts the token whether the JSON holds it as a string or a
            // number.
            String authToken=jsonResponse.get("token").toString();

            StringBuilder urlString = new StringBuilder(REAL_TOKEN_URL);
            urlString.append("?").append("code=").append(authToken);
            urlString.append("&").append("hash=").append(getHash(authToken+SALT));

            url = new URL(urlString.toString());
            connection = url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            sb = new StringBuffer();
            while ((line = rd.readLine())!=null) {
                sb.append(line);
            }
            rd.close();
            jsonstr=sb.toString();
            jsonResponse = new JSONObject(jsonstr);
            // mToken changes only here, so a failure in either request leaves the previous token
            // in place.
            mToken=jsonResponse.get("token").toString();

            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static ArrayList<Song> search(String request, int page) {
        // Stored before any network call so that a retry from parseJson can repeat the same query
        // and page.
        mCurrentRequest=request;
        mCurrentPage=page;
        try {
            // A token is fetched only while mToken is empty; after that it is reused until an
            // error reply makes parseJson renew it.
            if (mToken.equals("")) {
                if(!getToken()){
                    return null;
                }
            }
            StringBuilder urlString = new StringBuilder(SEARCH_URL);
            // The query is URL-encoded as UTF-8, e.g. "a b" becomes "a+b"; the page and token are
            // appended as they are.
            urlString.append("?").append("query=").append(URLEncoder.encode(request, "UTF-8"));
            urlString.append("&").append("page=").append(page);
            urlString.append("&").append("access_token=").append(mToken);

            URL url = new URL(urlString.toString());
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = rd.readLine())!=null) {
                sb.append(line);
            }
            rd.close();
            // JSON errors are caught inside parseJson, so this try block handles only URL and I/O
            // failures.
            return parseJson(sb.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Callers must tell null (failure) apart from an empty list, which parseJson returns for
        // no matches or for a reply without "tracks" or "error".
        return null;
    }

    private static ArrayList<Song> parseJson(String jsonstr) {
        // Stays empty when the reply has neither "tracks" nor "error".
        ArrayList<Song> result = new ArrayList<>();
        try {
        JSONObject jsonResponse = new JSONObject(jsonstr);
            if(jsonResponse.has("tracks")){
                JSONArray data = jsonResponse.getJSONArray("tracks");
                if (data == null) {
                    return null;
                }
                else {
                    for (int i = 0; i < data.length(); i++) {
                        JSONObject track = data.getJSONObject(i);
                        Song tempSong = new Song();
                        // A missing key throws JSONException, discarding the whole page as null; a
                        // non-numeric id or bitrate throws NumberFormatException, which is not
                        // caught here or in search.
                        tempSong.setTitle(track.get("track").toString());
                        tempSong.setArtist(track.get("artistName").toString());
                        tempSong.setZaycevID(Long.parseLong(track.get("id").toString()));
                        tempSong.setBitrate(Integer.parseInt(track.get("bitrate").toString()));
                        tempSong.setSizeString(track.get("size").toString());
                        // Drops the hours and a leading zero, e.g. "00:03:45" becomes "3:45" and
                        // "00:13:45" "13:45"; a shorter value throws.
                        tempSong.setDurationString(track.get("duration").toString().substring(3).replaceFirst("^0", ""));
                        // The seconds are derived from the trimmed string, so the two duration
                        // fields come from the same source value.
                        tempSong.setDurationSec(Song.minToSec(tempSong.getDurationString()));
                        result.add(tempSong);
                    }
                }
            }else{
                // An "error" reply is taken as an expired token: renew it and repeat the search
                // once; an error to the repeated search gives null.
                if(jsonResponse.has("error")) {
                    // The repeated search re-enters this method; if it also gets an error,
                    // mRenewed is already true, so it yields null instead of renewing again.
                    if (mRenewed || !getToken()) {
                        result = null;
                    }
                    else {
                        mRenewed = true;
                        result = search(mCurrentRequest, mCurrentPage);
                        // Cleared afterwards so that a later, unrelated search may renew the token
                        // once more.
                        mRenewed = false;
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed JSON gives null even when some tracks were already parsed.
            result=null;
            e.printStackTrace();
        }
        return result;

    }

    /**
     * Uses whatever token is held, empty if no search has fetched one, and never renews it; a
     * reply without "url" throws JSONException and returns null. Timeouts here are 7 seconds.
     */
    public static String getDownloadURL(long ID){
        try {
            StringBuilder urlString = new StringBuilder(DOWNLOAD_URL);
            urlString.append("?").append("id=").append(ID);
            urlString.append("&").append("access_token=").append(mToken);

            URL url = new URL(urlString.toString());
            URLConnection connection = url.openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();
            while ((line = rd.readLine())!=null) {
                sb.append(line);
            }
            rd.close();
            JSONObject jsonResponse = new JSONObject(sb.toString());
            return jsonResponse.get("url").toString();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     *
     * @param s - string to hash
     * @return string - hashed param
     */
    private static final String getHash(String s) {
        String result = "";
        try {
            // Hashes the bytes of s in the platform default charset.
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                // Masking with 0xFF turns a signed byte into 0–255, e.g. byte -1 becomes 255 and
                // then "ff".
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Pads single digits, e.g. 10 gives "a" and then "0a", so the 16-byte digest
                // always becomes 32 hex characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            result = hexString.toString();

        } catch (NoSuchAlgorithmException e) {}
        // If MD5 is unavailable, the exception is swallowed and result is returned as initialised.
        return result;
    }
}
