/*
 * Bound-service callback that keeps the LiveStreamPlayer taken from its local binder, plus a
 * connected flag, and clears both on disconnect. Player reads them to reach the service's player
 * and to guard seek-bar updates.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public class PlayerServiceConnection implements ServiceConnection {

    private LiveStreamPlayer mStreamPlayer;
    private boolean isServiceConnected;

    public void onServiceConnected(ComponentName className, IBinder service) {
        mStreamPlayer = ((LiveStreamPlayer.LocalBinder)service).getService();
        isServiceConnected = true;
    }

    public void onServiceDisconnected(ComponentName className) {
        mStreamPlayer = null;
        isServiceConnected = false;
    }

    public boolean isServiceConnected()
    {
        return isServiceConnected;
    }

    public LiveStreamPlayer getPlayer()
    {
        return mStreamPlayer;
    }
}
