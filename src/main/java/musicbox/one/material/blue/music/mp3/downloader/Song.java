/*
 * Holds one track's display and playback data: title, artist, stream URL, cover URL, size and
 * duration as numbers and as text, bitrate, an ID used to look up a URL, and a flag for whether
 * the player is streaming it. The constructor starts text fields as empty strings and numbers at
 * zero, but leaves the cover URL null. The title and artist setters substitute placeholders for
 * missing values. Static helpers convert between seconds and m:ss text, and clone copies each
 * field into a new object.
 */
package musicbox.one.material.blue.music.mp3.downloader;

public class Song implements Cloneable
{
    private String mTitle;
    private String mArtist;
    private String mUrl;
    private String mSizeString;
    private String mDurationString;
    /**
     * Left null by the constructor. Player treats null as not yet looked up, and the text
     * not_supported as having no cover.
     */
    private String mCoverURL;
    private float mSize;
    private int mDuration;  //in seconds
    private int mBitrate;
    private long mZaycevID; //ID трека на zaycev.net
    private boolean mStreamPlaying; //играет ли сейчас

    public Song()
    {
        mTitle = "";
        mArtist = "";
        mUrl = "";
        mSizeString = "";
        mDurationString = "";
        mStreamPlaying = false;
        mSize = 0;
        mDuration = 0;
        mBitrate = 0;
        mZaycevID = 0;
    }

    public void setCoverURL(String coverURL)
    {
        this.mCoverURL = coverURL;
    }

    public String getCoverURL()
    {
        return this.mCoverURL;
    }

    public void setZaycevID(long ID)
    {
        this.mZaycevID = ID;
    }

    public long getZaycevID()
    {
        return this.mZaycevID;
    }

    public void setBitrate(int bitrate)
    {
        this.mBitrate = bitrate;
    }

    public int getBitrate()
    {
        return this.mBitrate;
    }

    //Установить длительность в секундах
    public void setDurationSec(int duration)
    {
        this.mDuration = duration;
    }

    //Получить длительность в секундах
    public int getDurationSec()
    {
        return this.mDuration;
    }

    //получить время в миллисекундах
    public int getDurationMiliSec()
    {
        // Seconds times 1000, so 200 s gives 200000 ms.
        return this.mDuration * 1000;
    }

    //Установить длительность из строки
    public void setDurationString(String durationString)
    {
        this.mDurationString = durationString;
    }

    //Получить продолжительность в виде строки
    public String getDurationString()
    {
        return this.mDurationString;
    }

    //Получить размер
    public float getSize()
    {
        return this.mSize;
    }

    //Установить размер песни
    public void setSize(float size)
    {
        this.mSize = size;
    }

    //Установка размера из строки
    public void setSizeString(String sizeString)
    {
        this.mSizeString = sizeString;
    }

    //Получить размер в виде строки
    public String getSizeString()
    {
        return this.mSizeString;
    }

    //Получить веб-адрес композиции
    public String getUrl()
    {
        return this.mUrl;
    }

    //Получить имя артиста
    public String getArtist()
    {
        return this.mArtist;
    }

    //Получить имя композиции
    public String getTitle()
    {
        return this.mTitle;
    }

    //Установить URL
    public void setUrl(String url)
    {
        this.mUrl = url;
    }

    //Установить артиста
    public void setArtist(String artist)
    {
        this.mArtist = artist;
        // A null, empty or literal "null" artist becomes Unknown Artist, so after this setter runs
        // getArtist is never null or empty.
        if(mArtist == null || mArtist.equals("") || mArtist.equals("null"))
            mArtist = "Unknown Artist";
    }

    //Установить Имя
    public void setTitle(String title)
    {
        this.mTitle = title;
        // Same substitution as setArtist, with Unknown Title as the placeholder.
        if(mTitle == null || mTitle.equals("") || mTitle.equals("null"))
            mTitle = "Unknown Title";
    }


    //Установить  Состояние: играет или нет
    public void setStreamPlaying(boolean value)
    {
        mStreamPlaying = value;
    }

    //Играет ли сейчас в плеере?
    public boolean isStreamPlaying()
    {
        return mStreamPlaying;
    }


    //Transform time (in seconds) to min. There is 1 method inputs String argument, and other int
    public static String secToMin(String sec)
    {
        int seconds = Integer.parseInt(sec);
        // Example: 125 seconds gives 2:05, because %02d pads the seconds to two digits.
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    public static String secToMin(int sec)
    {
        return String.format("%d:%02d", sec / 60, sec % 60);
    }

    public static int minToSec(String min)
    {
        int res = 0;
        try
        {
            // Example: "3:07" gives 3 * 60 + 7 = 187; a non-numeric part leaves the result at 0.
            res = Integer.valueOf(min.split(":")[0]) * 60 +
                    Integer.valueOf(min.split(":")[1]);
        } catch (NumberFormatException ignored){}
        return res;
    }

    public Song clone()
    {
        // Builds a new Song and copies every field, so the copy's streaming flag and URL can
        // change without touching the original.
        Song res = new Song();
        res.mArtist = mArtist;
        res.mBitrate = mBitrate;
        res.mCoverURL = mCoverURL;
        res.mDuration = mDuration;
        res.mDurationString = mDurationString;
        res.mSize = mSize;
        res.mSizeString = mSizeString;
        res.mStreamPlaying = mStreamPlaying;
        res.mTitle = mTitle;
        res.mUrl = mUrl;
        res.mZaycevID = mZaycevID;
        return res;
    }

    @Override
    public boolean equals(Object obj)
    {
        if(!(obj instanceof Song))
            return false;
        Song other = (Song)obj;
        // Two songs are equal when both the URL and the ID match; title and artist are not
        // compared.
        return (mUrl.equals(other.mUrl) && mZaycevID == other.mZaycevID);
    }

    @Override
    public int hashCode()
    {
        return mBitrate + mDuration;
    }
}
