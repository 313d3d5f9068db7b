package net.dorvidor.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.media.MediaBrowserServiceCompat;

import com.audio.trimmer.CheapSoundFile;
import com.squareup.picasso.PicassoProvider;

import net.dorvidor.mediaplayer.MusicServicePlay;
import net.dorvidor.stubserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in host part: what Android itself would do for the app and Robolectric leaves out. It starts the manifest's
 * content providers, hands bindService the media service's own binder, tells the MediaPlayer shadow how long each
 * track or file lasts, and starts the content stand-in server.
 */
public final class Host {
    private Host() {
    }

    public static MusicServicePlay start() throws Exception {
        ContentServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class, "net.dorvidor.music.com.squareup.picasso");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "net.dorvidor.music.lifecycle-process");
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis(source.toString()), 0));
        Application app = RuntimeEnvironment.getApplication();
        MusicServicePlay service = Robolectric.buildService(MusicServicePlay.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicServicePlay.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /** A track's length: a stream's from the server's catalog, a file's from its MP3 frames. */
    static int millis(String source) {
        if (source.startsWith("http")) {
            return ContentServer.millis(source);
        }
        try {
            CheapSoundFile file = CheapSoundFile.create(source, null);
            return (int) ((long) file.getNumFrames() * file.getSamplesPerFrame() * 1000 / file.getSampleRate());
        } catch (Exception e) {
            return 0;
        }
    }
}
