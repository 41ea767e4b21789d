package musicbox.one.material.blue.music.mp3.downloader;

import java.util.ArrayList;

//интерфейс обработчика поиска песен
interface SearchListener {
    void searchStarted();
    /**после завершения поиска*/
    void searchCompleted(ArrayList<Song> searchResults, boolean newSearch);
}
