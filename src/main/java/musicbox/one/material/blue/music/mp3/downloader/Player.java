/*
 * Drives the bottom streaming-player UI. A single shared instance wires the panel and full-player
 * buttons, the seek bar and the cover views it finds in the activity, and turns clicks into
 * command intents sent to the LiveStreamPlayer service. setSong loads a copy of a track into the
 * views and stops any earlier one. The play button then starts it, first fetching a URL in the
 * background when only an ID is known. Listeners on the service's player report buffering,
 * preparation, seeks and completion back, and a repeating handler task moves the seek bar during
 * playback; initialize must run before getInstance.
 */
package musicbox.one.material.blue.music.mp3.downloader;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.picasso.Picasso;

/*
 * Player - класс для управления стриминговым плеером
 */
public class Player {
    /**
     * Set by initialize, which replaces any earlier instance; getInstance throws until it has been
     * set.
     */
    private static Player instance;

    // View для стримингового плеера
    // Both players are sliding Up Panels
    // "Panel" is a bottom panel
    private SlidingUpPanelLayout mSlidingUpPanelLayout;
    private ImageView mPanelCover;
    private ImageButton mPanelPlayButton;
    private ImageButton mPanelDownloadButton;
    private TextView mPanelTrackTitle;
    private TextView mPanelArtistTitle;
    // "Player" is a player itself, shown when you click on Panel
    private ImageView mPlayerCover;
    private ImageButton mPlayerStopButton;
    private ImageButton mPlayerPlayButton;
    private ImageButton mPlayerDownloadButton;
    private SeekBar mPlayerSeekBar;

    // Объекты службы
    private Context mContext;
    /**
     * Taken from the connection when the Player is built, so it is null if the service had not
     * bound yet; playerPlay fetches it again in that case.
     */
    private LiveStreamPlayer mStreamPlayer;
    private PlayerServiceConnection mConnection;
    private DownloadService mDownloadService;

    // Обновляет SeekBar при воспроизведении трека
    private Runnable mUpdateSeekBar = new Runnable()
    {
        @Override
        public void run()
        {
            // Maps the playback position to 0–100 progress: 50000 ms into a 200 s track gives
            // 50000 * 100 / 200000 = 25. The zero-duration check avoids a division by zero, and
            // the connection check avoids reading from an unbound service.
            if (mConnection.isServiceConnected() && currentSong.getDurationMiliSec() != 0)
                mPlayerSeekBar.setProgress(mStreamPlayer.getCurrentPosition() * 100 / currentSong.getDurationMiliSec());
            // Reposts itself every 500 ms, so the updates keep running until the stop, completion
            // or song-change paths call removeCallbacks.
            mHandler.postDelayed(this, 500);
        }
    };

    /**
     * Created without a looper argument, so it runs its tasks on the looper of the thread that
     * constructs the Player.
     */
    private Handler mHandler = new Handler();
    //сейчас играет песня
    private Song currentSong;

    /*
    * При создании Player необходимо initialize() before "getInstance()"
    * @param context - Контекст активности
    * @param connection - Подключение к PlayerService
    * @param service - Downloader Service
    */
    public static void initialize(final Context context,
                                  PlayerServiceConnection connection, DownloadService service)
    {
        instance = new Player(context, connection, service);
    }

    /**
     * Возвращает текущий экземпляр Player
     * @return Текущий экземпляр Player
     */
    public static Player getInstance()
    {
        if (instance == null)
            throw new IllegalStateException("Player must be initialized first!");
        return instance;
    }

    //Constructor
    private Player(final Context context, PlayerServiceConnection connection, DownloadService service)
    {
        mContext = context;
        mDownloadService = service;
        mConnection = connection;
        mStreamPlayer = mConnection.getPlayer();

        // View
        Activity act = (Activity) mContext;
        // The context is cast to Activity to look up the views, so initialize needs an activity
        // whose layout holds all these ids. The panel starts hidden until setSong collapses it
        // into view.
        mSlidingUpPanelLayout = (SlidingUpPanelLayout) act.findViewById(R.id.sliding_layout);
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
        mPanelCover = (ImageView) act.findViewById(R.id.panel_album_cover);
        mPanelPlayButton = (ImageButton) act.findViewById(R.id.panel_play_button);
        mPanelDownloadButton = (ImageButton) act.findViewById(R.id.panel_download_button);
        mPanelTrackTitle = (TextView) act.findViewById(R.id.panel_track_title);
        mPanelArtistTitle = (TextView) act.findViewById(R.id.panel_artist_title);
        mPlayerCover = (ImageView) act.findViewById(R.id.player_album_cover);
        mPlayerStopButton = (ImageButton) act.findViewById(R.id.player_stop_button);
        mPlayerPlayButton = (ImageButton) act.findViewById(R.id.player_play_button);
        mPlayerDownloadButton = (ImageButton) act.findViewById(R.id.player_download_button);
        mPlayerSeekBar = (SeekBar) act.findViewById(R.id.seekBar);

        // Picks one of three cases. If no stream was started for this song, playerPlay starts one.
        // If a stream is playing, it is paused. If a stream was started but is not playing, it is
        // unpaused. The icons switch before the command is sent, so the pause icon already shows
        // while the track buffers.
        mPanelPlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(currentSong.isStreamPlaying())
                {
                    if(mStreamPlayer.isPlaying())
                    {
                        mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_play);
                        mPlayerPlayButton.setBackgroundResource(R.drawable.ic_play);
                        playerPause();
                    }
                    else
                    {
                        mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_pause);
                        mPlayerPlayButton.setBackgroundResource(R.drawable.ic_pause);
                        playerStart();
                    }
                }
                else
                {
                    mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_pause);
                    mPlayerPlayButton.setBackgroundResource(R.drawable.ic_pause);
                    playerPlay();
                }
            }
        });
        // Hands the player's own copy of the song to the download service.
        mPanelDownloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDownloadService.download(currentSong);
            }
        });

        // Stays disabled until onPrepared or a finished seek enables it, so the user cannot seek
        // before the stream is ready.
        mPlayerSeekBar.setEnabled(false);
        mPlayerSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                /*NOP*/
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                /*NOP*/
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                // Only user drags trigger a seek; the updater's own setProgress calls arrive with
                // fromUser false. Progress 25 on a 200 s track seeks to 200000 * 25 / 100 = 50000
                // ms.
                if (fromUser)
                    playerSeek(currentSong.getDurationMiliSec() * progress / 100);

            }
        });
        // Resets the seek bar and cancels the updater. It clears the playing flag so the next play
        // click starts the stream anew, then releases the service player and hides the panel.
        mPlayerStopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mPlayerSeekBar.setProgress(0);
                mPlayerSeekBar.setSecondaryProgress(0);
                mPlayerSeekBar.setEnabled(false);
                mHandler.removeCallbacks(mUpdateSeekBar);
                currentSong.setStreamPlaying(false);
                mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_play);
                mPlayerPlayButton.setBackgroundResource(R.drawable.ic_play);
                playerRelease();
                mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.HIDDEN);
            }
        });
        // Same logic as the panel play button, so both buttons keep their icons in step.
        mPlayerPlayButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(currentSong.isStreamPlaying())
                {
                    if(mStreamPlayer.isPlaying())
                    {
                        mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_play);
                        mPlayerPlayButton.setBackgroundResource(R.drawable.ic_play);
                        playerPause();
                    }
                    else
                    {
                        mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_pause);
                        mPlayerPlayButton.setBackgroundResource(R.drawable.ic_pause);
                        playerStart();
                    }
                }
                else
                {
                    mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_pause);
                    mPlayerPlayButton.setBackgroundResource(R.drawable.ic_pause);
                    playerPlay();
                }
            }
        });
        // Same action as the panel download button.
        mPlayerDownloadButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mDownloadService.download(currentSong);
            }
        });
    }

//
//  Shown Song Info
//

    /**
     *
     * Устанавливает значение для плеера
     * @param song Song to set
     */
    public void setSong(Song song)
    {
        // The covers are cleared first so the previous track's art does not linger while the new
        // one loads.
        mPanelCover.setImageBitmap(null);
        mPlayerCover.setImageBitmap(null);


        //если уже играла
        if (currentSong != null)
        {
            //установить все View элементы
            currentSong.setStreamPlaying(false);
            // If a song was already set, it is stopped and every control returns to its idle state
            // before the new song replaces it.
            playerRelease();
            mPlayerSeekBar.setProgress(0);
            mPlayerSeekBar.setSecondaryProgress(0);
            mPlayerSeekBar.setEnabled(false);
            mHandler.removeCallbacks(mUpdateSeekBar);
            mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_play);
            mPlayerPlayButton.setBackgroundResource(R.drawable.ic_play);
        }

        //устанваливаем текущую песню на выбранную
        currentSong = song.clone();
        //получаем ему обложку и все такое
        if (currentSong.getCoverURL() == null)
            new AlbumArtGrabber(currentSong, mPanelCover, mPlayerCover).execute();
        else if (currentSong.getCoverURL().equals("not_supported"))//No cover album
        {
            // The text not_supported marks a song with no cover, so the placeholder is shown at
            // once. A null URL instead starts AlbumArtGrabber to look one up.
            mPanelCover.setImageResource(R.drawable.no_cover);
            mPlayerCover.setImageResource(R.drawable.no_cover);
        }
        else
        {
            // Two separate loads, one per view, each showing the placeholder while loading and on
            // error.
            Picasso picasso = MainActivity.getPicassoInstance();
            picasso.load(currentSong.getCoverURL())
                    .placeholder(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .into(mPanelCover);
            picasso.load(currentSong.getCoverURL())
                    .placeholder(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .into(mPlayerCover);
        }
        mPanelTrackTitle.setText(currentSong.getTitle());
        mPanelArtistTitle.setText(currentSong.getArtist());
        //показать player
        mSlidingUpPanelLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }

//
//  Player Actions
//

 /*
     * Playback Methods
     *
     */
    private void playerPlay()
    {
        //Если существует URL для скачивания, просто проиграть песню
        if (!currentSong.getUrl().isEmpty())
            playerPlay(currentSong.getUrl(), currentSong.getArtist(), currentSong.getTitle());
        else
        {   //Если есть только ID zaycev.net, сначала получить URL
            // With no direct URL, a nonzero getZaycevID value lets GetURLPlayTask resolve one in
            // the background, and playback continues in its onPostExecute. With neither, no play
            // command is sent.
            if (currentSong.getZaycevID() != 0)
                new GetURLPlayTask().execute(currentSong);
        }
        Toast.makeText(mContext, mContext.getString(R.string.buffering), Toast.LENGTH_LONG).show();
        // The flag is set at once, before the stream is prepared. onPrepared checks it to decide
        // whether to start, and the play buttons read it to choose between starting and unpausing.
        currentSong.setStreamPlaying(true);
    }

    //Перемещение к определённому месту
    private void playerSeek(int milliseconds)
    {
        // The seek runs inside the service, and its end comes back through onSeekComplete, which
        // resumes the seek-bar updates.
        Intent i = new Intent(mContext, LiveStreamPlayer.class);
        i.putExtra(LiveStreamPlayer.EXTRA_COMMAND, LiveStreamPlayer.COMMAND_SEEK);
        i.putExtra(LiveStreamPlayer.EXTRA_SECONDS, milliseconds);
        mContext.startService(i);
    }

    //PLay with data
    private void playerPlay(String url, String artist, String title)
    {
        // The player is fetched again here because the service may have connected after
        // construction.
        if (mStreamPlayer == null)
            mStreamPlayer = mConnection.getPlayer();
        // Listeners are attached only when isPlayerExist returns false, so repeated plays on an
        // existing player do not register them again.
        if (!mStreamPlayer.isPlayerExist())
            setPlayerListeners();


        // Each playback command goes to the service as a startService intent carrying
        // EXTRA_COMMAND; this one also carries the URL, artist and title.
        Intent i = new Intent(mContext, LiveStreamPlayer.class);
        i.putExtra(LiveStreamPlayer.EXTRA_COMMAND, LiveStreamPlayer.COMMAND_PLAY);
        i.putExtra(LiveStreamPlayer.EXTRA_URL, url);
        i.putExtra(LiveStreamPlayer.EXTRA_ARTIST, artist);
        i.putExtra(LiveStreamPlayer.EXTRA_TITLE, title);
        mContext.startService(i);
    }

    //Воспроизведение
    private void playerStart()
    {
        Intent i = new Intent(mContext, LiveStreamPlayer.class);
        i.putExtra(LiveStreamPlayer.EXTRA_COMMAND, LiveStreamPlayer.COMMAND_UNPAUSE);
        mContext.startService(i);
    }

    //Пауза
    private void playerPause()
    {
        Intent i = new Intent(mContext, LiveStreamPlayer.class);
        i.putExtra(LiveStreamPlayer.EXTRA_COMMAND, LiveStreamPlayer.COMMAND_PAUSE);
        mContext.startService(i);
    }

    //Освобождение плеера
    protected void playerRelease()
    {
        // Called by stop, by completion and by setSong to free the service's player.
        Intent i = new Intent(mContext, LiveStreamPlayer.class);
        i.putExtra(LiveStreamPlayer.EXTRA_COMMAND, LiveStreamPlayer.COMMAND_RELEASE);
        mContext.startService(i);
    }

    //Установить player Listeners
    private void setPlayerListeners()
    {
        //обновить SeekBar
        mStreamPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
        {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, int percent)
            {
                // percent is the buffered share of the stream, shown as secondary progress on the
                // same 0–100 scale as the position.
                mPlayerSeekBar.setSecondaryProgress(percent);
            }
        });
        //Дойгрывание колбек
        mStreamPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
        {
            @Override
            public void onCompletion(MediaPlayer mp)
            {
                // Completion resets everything that stop does except hiding the panel, so the same
                // song can be played again from the start.
                currentSong.setStreamPlaying(false);
                mPlayerSeekBar.setProgress(0);
                mPlayerSeekBar.setSecondaryProgress(0);
                mPlayerSeekBar.setEnabled(false);
                mHandler.removeCallbacks(mUpdateSeekBar);
                mPanelPlayButton.setBackgroundResource(R.drawable.ic_action_play);
                mPlayerPlayButton.setBackgroundResource(R.drawable.ic_play);
                playerRelease();
            }
        });
        //Prepared Listener
        mStreamPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
        {
            @Override
            public void onPrepared(MediaPlayer mp)
            {
                /*If song is still set as "is playing"
                 * Это защищает неожиданное поведение при пользователе устанавливает
                 *   некоторые песни сразу
                 * */
                if (currentSong.isStreamPlaying())
                {
                    playerStart();
                    // The seek bar becomes usable, and its updater starts, only once the stream is
                    // prepared.
                    mPlayerSeekBar.setEnabled(true);
                    mHandler.post(mUpdateSeekBar);
                }
            }
        });
        //Завершение перемотки
        mStreamPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener()
        {
            @Override
            public void onSeekComplete(MediaPlayer mp)
            {
                // A finished seek re-enables the bar and posts the updater again.
                mPlayerSeekBar.setEnabled(true);
                mHandler.post(mUpdateSeekBar);
            }
        });
    }

//
//  DATA CLASSES
//

    //AsyncTask для соединения с сайтом
    // doInBackground получает URL трека по ID zaycev.net
    private class GetURLPlayTask extends AsyncTask<Song, Void, Song>
    {
        @Override
        protected Song doInBackground(Song... params)
        {
            // Runs off the UI thread because it does network I/O. A null URL means the lookup
            // failed and leads to a network-error toast.
            String url = ZaycevSearchEngine.getDownloadURL(params[0].getZaycevID());
            if (url == null)
                return null;
            else
            {
                // The URL is stored on the song object itself, so a later play of the same copy
                // goes straight to playback without another lookup.
                params[0].setUrl(url);
                return params[0];
            }
        }

        @Override
        protected void onPostExecute(Song result)
        {
            // result is compared to currentSong by identity. setSong installs a fresh clone, so a
            // lookup that finishes after the user has picked another song is dropped instead of
            // playing the old track.
            if (result == null)
                Toast.makeText(mContext, mContext.getString(R.string.network_error), Toast.LENGTH_LONG).show();
            else if (result == currentSong)
                playerPlay(result.getUrl(), result.getArtist(), result.getTitle());
        }
    }
}
