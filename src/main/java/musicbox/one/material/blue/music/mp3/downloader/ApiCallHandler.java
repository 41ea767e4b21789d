/*
 * Appends each param to the URL as a URL-encoded name=value pair, opens the result with
 * seven-second connect and read timeouts, and reads the whole reply into one string. An
 * IOException is printed and turns into null.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Calls a web API and returns the body of its reply, or null when the call fails.
 */
public class ApiCallHandler {

    /**
     * @param method 1 is a GET, with params URL-encoded as its query
     */
    public String makeServiceCall(String url, int method, List<NameValuePair> params) {
        try {
            StringBuilder urlString = new StringBuilder(url);
            // The first pair is prefixed with "?" and the rest with "&". For example, [(q, "a b"),
            // (page, 2)] gives url?q=a+b&page=2. With no params the URL is used as given.
            for (int i = 0; i < params.size(); i++) {
                urlString.append(i == 0 ? "?" : "&");
                urlString.append(URLEncoder.encode(params.get(i).getName(), "UTF-8")).append("=");
                urlString.append(URLEncoder.encode(params.get(i).getValue(), "UTF-8"));
            }
            URLConnection connection = new URL(urlString.toString()).openConnection();
            connection.setConnectTimeout(7000);
            connection.setReadTimeout(7000);
            BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            String line;
            StringBuffer sb = new StringBuffer();
            // readLine drops line breaks, so the lines of the body are joined with nothing between
            // them.
            while ((line = rd.readLine()) != null) {
                sb.append(line);
            }
            rd.close();
            return sb.toString();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}
