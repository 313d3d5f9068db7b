package net.dorvidor.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.provider.MediaStore;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.lifecycle.ProcessLifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.media.MediaBrowserServiceCompat;

import com.audio.trimmer.CheapSoundFile;
import com.squareup.picasso.PicassoProvider;

import net.dorvidor.mediaplayer.MusicServicePlay;
import net.dorvidor.stubserver.ContentServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in host part: what Android itself would do for the app and Robolectric leaves out. It starts the manifest's
 * content providers and Android's media provider (SharedMediaProvider), hands bindService the media service's own
 * binder, tells the MediaPlayer shadow how long each track or file lasts, and starts the content stand-in server.
 */
public final class Host {
    private Host() {
    }

    public static MusicServicePlay start() throws Exception {
        ContentServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class, "net.dorvidor.music.com.squareup.picasso");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "net.dorvidor.music.lifecycle-process");
        Robolectric.setupContentProvider(SharedMediaProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis(source.toString()), 0));
        Application app = RuntimeEnvironment.getApplication();
        MusicServicePlay service = Robolectric.buildService(MusicServicePlay.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicServicePlay.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * The process ends: the process lifecycle, which outlives a test in the sandbox, goes back to that of a new
     * process, so the next test's MyApplication registers its observer before any ON_START, as on a device.
     */
    public static void endProcess() {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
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
