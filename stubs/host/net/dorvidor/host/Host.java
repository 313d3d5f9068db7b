package net.dorvidor.host;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.session.ISession;
import android.media.session.ISessionCallback;
import android.media.session.ISessionController;
import android.media.session.ISessionManager;
import android.media.session.MediaSessionManager;
import android.os.Process;
import android.provider.MediaStore;
import android.view.KeyEvent;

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

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in host part: what Android itself would do for the app and Robolectric leaves out. It starts the manifest's
 * content providers and Android's media provider (SharedMediaProvider), passes media controllers' calls on to the
 * media session, hands bindService the media service's own binder, tells the MediaPlayer shadow how long each track
 * or file lasts, and starts the content stand-in server.
 */
public final class Host {
    private Host() {
    }

    public static MusicServicePlay start() throws Exception {
        ContentServer.start();
        Robolectric.setupContentProvider(PicassoProvider.class, "net.dorvidor.music.com.squareup.picasso");
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "net.dorvidor.music.lifecycle-process");
        Robolectric.setupContentProvider(SharedMediaProvider.class, MediaStore.AUTHORITY);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(millis(ReflectionHelpers.getField(source, "dataSource")), 0));
        Application app = RuntimeEnvironment.getApplication();
        sessions(app);
        MusicServicePlay service = Robolectric.buildService(MusicServicePlay.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MusicServicePlay.class),
                service.onBind(new Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE)));
        return service;
    }

    /**
     * The process ends: the process lifecycle, which outlives a test in the sandbox, goes back to that of a new
     * process, so the next test's MyApplication registers its observer before any ON_START, as on a device, and
     * reads its preferences afresh.
     */
    public static void endProcess() {
        LifecycleOwner owner = ProcessLifecycleOwner.get();
        ReflectionHelpers.setField(owner, "mRegistry", new LifecycleRegistry(owner));
        ReflectionHelpers.setField(owner, "mStartedCounter", 0);
        ReflectionHelpers.setField(owner, "mResumedCounter", 0);
        ReflectionHelpers.setField(owner, "mPauseSent", true);
        ReflectionHelpers.setField(owner, "mStopSent", true);
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(Host.class.getClassLoader(), "android.app.ContextImpl"),
                "sSharedPrefsCache", null);
    }

    /**
     * Android's media session service, which Robolectric leaves out: a controller's transport calls (play, skip,
     * seek, commands, media buttons...) reach the session's callback, and the controller reads the flags the session set.
     */
    static void sessions(Context context) {
        MediaSessionManager manager = context.getSystemService(MediaSessionManager.class);
        ISessionManager system = ReflectionHelpers.getField(manager, "mService");
        ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager.class, system, (m, a) -> {
            if (!m.getName().equals("createSession")) {
                return m.invoke(system, a);
            }
            ISession session = (ISession) m.invoke(system, a);
            ISessionCallback callback = (ISessionCallback) a[1];
            ISessionController controller = session.getController();
            int[] flags = {0};
            ISessionController forward = proxy(ISessionController.class, controller, (c, ca) -> {
                if (c.getName().equals("getFlags")) {
                    return (long) flags[0];
                }
                if (c.getName().equals("sendMediaButton")) {
                    callback.onMediaButtonFromController((String) ca[0], Process.myPid(), Process.myUid(),
                            new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, (KeyEvent) ca[1]));
                    return true;
                }
                String name = "on" + Character.toUpperCase(c.getName().charAt(0)) + c.getName().substring(1);
                for (Method on : ISessionCallback.class.getMethods()) {
                    if (on.getName().equals(name.replace("onSend", "on")) && on.getParameterCount() == ca.length + 2) {
                        Object[] args = new Object[ca.length + 2];
                        args[0] = ca[0];
                        args[1] = Process.myPid();
                        args[2] = Process.myUid();
                        System.arraycopy(ca, 1, args, 3, ca.length - 1);
                        return on.invoke(callback, args);
                    }
                }
                return c.invoke(controller, ca);
            });
            return proxy(ISession.class, session, (s, sa) -> {
                if (s.getName().equals("setFlags")) {
                    flags[0] = (int) sa[0];
                }
                return s.getName().equals("getController") ? forward : s.invoke(session, sa);
            });
        }));
    }

    interface Call {
        Object invoke(Method method, Object[] args) throws Exception;
    }

    static <T> T proxy(Class<T> type, Object real, Call call) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                return m.invoke(real, a);
            }
            try {
                return call.invoke(m, a == null ? new Object[0] : a);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        }));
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
