/*
 * Searches a remote music service over HTTP. search builds a GET URL from the encoded query, a
 * fixed page size and a page number, reads the whole response as text, and hands it to parseJson.
 * parseJson turns each entry of the tracks array into a Song. Network, encoding and JSON failures
 * are printed and returned to the caller as null, while an empty tracks array yields an empty
 * list.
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
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ProstoSearchEngine - поиск песен в pleer.com
 */
public class ProstoSearchEngine {
    private static final String SEARCH_URL = "http://pleer.com/browser-extension/search";
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 6.1; WOW64)" +
            " AppleWebKit/537.36 (KHTML, like Gecko) Chrome/29.0.1547.62 Safari/537.36";

    /**
     * Number of results asked for per page, sent as the limit parameter.
     */
    public static final int PER_PAGE = 30;

    /**поиск на одной страничке через запросы*/
    //@param request - запрос
    //@param page - страница, которая нужна
    public static ArrayList<Song> search(String request, int page) {
        URL url;
        URLConnection connection;
        BufferedReader rd;
        StringBuffer sb;
        String line;
        try {
            //Подготовить запрос
            StringBuilder url_string =  new StringBuilder(SEARCH_URL);
            // Example: request "a b" with page 2 gives SEARCH_URL?q=a+b&limit=30&page=2, since
            // URLEncoder encodes spaces as plus signs.
            url_string.append("?");
            url_string.append("q=");
            url_string.append(URLEncoder.encode(request, "UTF-8"));
            url_string.append("&");
            url_string.append("limit=");
            //Число элементов на странице
            url_string.append(PER_PAGE);
            url_string.append("&");
            url_string.append("page=");
            url_string.append(page);
            //Создать соединение
            url = new URL(url_string.toString());
            connection = url.openConnection();
            // Both connecting and reading time out after 7 seconds, which surfaces as an
            // IOException and makes search return null.
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            //запрос
            rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            sb = new StringBuffer();
            //читаем из сайта
            while ((line = rd.readLine()) != null)
            {
                sb.append(line);
            }
            rd.close();

            //разбираем, что получили
            return(parseJson(sb.toString()));
        }
        catch (MalformedURLException e) {e.printStackTrace();}
        catch (UnsupportedEncodingException e) {e.printStackTrace();}
        catch (IOException e) {e.printStackTrace();}
        return null;
    }
//Обрабатываем данные в json в композиции
//    @param jsonstr - JSON данные
    private static ArrayList<Song> parseJson(String jsonstr) {
        ArrayList<Song> result = new ArrayList<>();
        try {
            JSONObject jObject = new JSONObject(jsonstr);
            // getJSONArray throws JSONException when tracks is missing, so that case also ends in
            // the catch and returns null.
            JSONArray Data = jObject.getJSONArray("tracks");
            if (Data == null)
                return null;
            //обрабатываем каждую композицию
            for (int i = 0; i < Data.length(); i++)
            {
                JSONObject track = Data.getJSONObject(i);
                Song tempSong = new Song();
                // A missing value that toString renders as the text null becomes the Unknown
                // placeholder through setTitle and setArtist.
                tempSong.setTitle(track.get("track").toString().trim());
                tempSong.setArtist(track.get("artist").toString().trim());
                tempSong.setUrl(track.get("file").toString().trim());
                // length goes to setDurationSec, so it is read as a whole number of seconds.
                tempSong.setDurationSec(Integer.parseInt(track.get("length").toString()));
                tempSong.setSize(Integer.parseInt(track.get("size").toString()));
                //оставляем в битрейте только цифры
                String bitrate = track.get("bitrate").toString()
                        .replaceAll("[^0-9]","").trim();
                // Non-digits are stripped, so "320 kbps" becomes 320; if no digits remain, the
                // bitrate is 0.
                if (bitrate.length() > 0) tempSong.setBitrate(Integer.parseInt(bitrate));
                else tempSong.setBitrate(0);
                result.add(tempSong);
            }
            System.out.println(result);
            return result;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
            return null;
        }
    }
}
