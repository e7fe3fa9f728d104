/*
 * Runs the VPN as an Android foreground service. All start, stop and revoke work goes through one
 * single-thread executor, so those tasks run one at a time in submission order. A normal start
 * command resets the static connecting, running and errorMessage flags, shows the ongoing
 * notification, then queues a start task; a STOP action instead queues a task carrying the start
 * id. stopVpnService shuts down the native core and the tun descriptor, removes the notification
 * and stops the service. Only if that stop takes effect does it clear the flags and delete the
 * runtime files. The static volatile flags let other threads read service state without locking.
 */
package com.evvanex.vpn;

import notification.NotificationApi26;
import notification.NotificationApi29;
import notification.NotificationApi36;

import graphics.AdaptiveIconApi26;

import tasks.StartIdTask;

import kotlin.jvm.internal.Intrinsics;

import icons.IconApi28;
import icons.IconApi30;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.net.VpnService;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import channels.ChannelFactory;

import androidx.collection.ArraySet;

import kotlin.Lazy;
import kotlin.LazyKt;

import vpn.runtime.MihomoLoader;
import vpn.runtime.VpnProtectCallback;
import vpn.runtime.VpnStartTask;

/**
 * VpnService：前台通知与隧道停止处理。
 */
public final class EvvanexVpnService extends VpnService {
    /**
     * Set true at the start of every non-STOP start command and cleared by stopVpnService once a
     * stop takes effect; volatile so reads from other threads see the latest write.
     */
    public static volatile boolean connecting = false;

    /**
     * Reset to false on each start command and after a stop that takes effect.
     */
    public static volatile boolean running = false;

    /**
     * Cleared on each start command. stopVpnService overwrites it with its message argument, which
     * may be null, even when the stop itself does not take effect.
     */
    public static volatile String errorMessage = null;

    /**
     * A single worker thread, so start, stop and revoke tasks never overlap and run in the order
     * they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Loaded on the first getValue, which stopTunnel can trigger. Kotlin's default lazy is
     * synchronized, so concurrent first calls run the loader once.
     */
    public final Lazy<MihomoLibrary> libraryHolder = LazyKt.lazy(MihomoLoader.ALT_LOADER);

    public final AtomicInteger protectCallCount = new AtomicInteger();

    public final VpnProtectCallback vpnProtector = new VpnProtectCallback(this);

    /**
     * The tunnel descriptor. stopTunnel closes it and resets it to null; a null value means there
     * is nothing to close.
     */
    public ParcelFileDescriptor tunInterface;

    /**
     * Result of the last stop request in stopVpnService: true after stopSelf, otherwise whatever
     * stopSelfResult returned.
     */
    public boolean stopped;

    @Override
    public IBinder onBind(final Intent intent) {
        // Throws if the system passes a null intent. VpnService.onBind then returns the VPN binder
        // only for the VpnService interface action.
        Intrinsics.checkNotNullParameter(intent, "intent");

        return super.onBind(intent);
    }

    @Override
    public void onDestroy() {
        // Queued before shutdown so it still runs: shutdown lets already queued tasks finish but
        // rejects any submitted afterwards.
        this.executor.execute(new VpnStartTask(this, 0));
        this.executor.shutdown();
        super.onDestroy();
    }

    @Override
    public void onRevoke() {
        // Called by the system when VPN permission is withdrawn. The work runs on the executor so
        // it stays ordered with any pending start or stop task.
        this.executor.execute(new VpnStartTask(this, 1));
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // A null intent, as when the system restarts a sticky service, has no action and therefore
        // takes the start path below.
        if (Intrinsics.areEqual(intent != null ? intent.getAction() : null, "com.evvanex.vpn.STOP")) {
            // The stop carries its startId so stopSelfResult can ignore it if a newer start
            // command has arrived. START_NOT_STICKY keeps the system from recreating the service
            // for this request.
            executor.execute(new StartIdTask(this, startId, 2));
            return START_NOT_STICKY;
        }
        // The flags are reset before the notification and the start task, so readers see a
        // connecting state from the moment the command is handled.
        connecting = true;
        running = false;
        errorMessage = null;
        // The foreground notification is posted on the calling thread before any tunnel work is
        // queued.
        startForegroundNotification("正在连接");

        this.executor.execute(new VpnStartTask(this, 2));
        // START_STICKY lets the system recreate the service after it is killed, delivering a null
        // intent that reaches this start path again.
        return START_STICKY;
    }

    // defaultMask 的位标记哪些参数取默认值 null
    public static void stopVpnService(EvvanexVpnService service, String message, Integer startId, int defaultMask) {
        // Bit 1 forces message to null and bit 2 forces startId to null. For example, a mask of 3
        // clears both, so the service stops unconditionally with no error message.
        if ((defaultMask & 1) != 0) {
            message = null;
        }
        if ((defaultMask & 2) != 0) {
            startId = null;
        }
        // The native core and the tun descriptor go down first; if stopTunnel rethrows a close
        // failure, nothing below runs.
        service.stopTunnel();
        errorMessage = message;
        boolean result = true;
        // The notification is removed as well.
        service.stopForeground(STOP_FOREGROUND_REMOVE);
        // Without a startId the service stops and result stays true. With one, stopSelfResult
        // returns false when a newer start command has since arrived (for example id 4 while id 5
        // is pending), and the service keeps running.
        if (startId == null) {
            service.stopSelf();
        } else {
            result = service.stopSelfResult(startId.intValue());
        }
        service.stopped = result;
        // Flags and runtime files are reset only when the stop took effect, so a newer start keeps
        // its state and its files.
        if (result) {
            running = false;
            connecting = false;
            // File.delete just returns false when a file is absent, so repeating a stop does not
            // throw here.
            new File(service.getFilesDir(), "vpn/runtime.enc").delete();
            new File(service.getFilesDir(), "vpn/runtime.yaml").delete();
        }
    }

    public void stopTunnel() {
        try {
            // Any Throwable from loading the library or from EvvanexStop is swallowed, so the
            // descriptor below is still closed.
            try {
                MihomoLibrary lib = libraryHolder.getValue();
                lib.EvvanexStop();
            } catch (Throwable ignored) {
                // 停止内核时的异常被忽略
            }
            ParcelFileDescriptor parcelFileDescriptor = this.tunInterface;
            if (parcelFileDescriptor != null) {
                // close can throw IOException. The outer catch rethrows it unchecked, and
                // tunInterface then keeps its old value because the reset below is skipped.
                parcelFileDescriptor.close();
            }
            this.tunInterface = null;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public void startForegroundNotification(final String contentText) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        int sdkInt = Build.VERSION.SDK_INT;

        // Notification channels exist only from API 26. The channel is created on every call,
        // which the manager accepts for a channel that already exists.
        if (sdkInt >= 26) {
            ChannelFactory.prepare();
            NotificationChannel channel = ChannelFactory.createChannel(getString(R.string.vpn_channel_name));
            notificationManager.createNotificationChannel(channel);
        }

        // getLaunchIntentForPackage returns null when the package has no launcher activity, and
        // the notification then gets no content intent.
        Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pendingIntent = null;
        if (launchIntent != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on newer Android targets.
            // FLAG_UPDATE_CURRENT keeps one PendingIntent and refreshes its extras.
            pendingIntent = PendingIntent.getActivity(this, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // decodeResource returns null when the drawable cannot be decoded to a bitmap, which
        // leaves the notification without a large icon.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_vpn_notification);
        // These lists, and people below, start empty and nothing in this method fills them, so
        // each later check on them finds no entries.
        ArrayList actions = new ArrayList();
        ArrayList persons = new ArrayList();
        ArrayList invisibleActions = new ArrayList();
        Notification notification = new Notification();
        // The time is displayed because setShowWhen(true) is set later.
        notification.when = System.currentTimeMillis();
        notification.audioStreamType = Notification.STREAM_DEFAULT;
        ArrayList people = new ArrayList();
        notification.icon = R.drawable.ic_vpn_notification;

        IconCompat largeIcon = null;
        if (bitmap != null) {
            // Below API 27 an oversized bitmap is scaled to fit the large-icon size while keeping
            // its aspect ratio. A 256x128 bitmap with a 64x64 limit gives scale min(0.25, 0.5) =
            // 0.25 and becomes 64x32. Math.max(1, ...) keeps a zero dimension from dividing by
            // zero.
            if (sdkInt < 27) {
                Resources resources = getResources();
                int maxWidth = resources.getDimensionPixelSize(R.dimen.notification_large_icon_width);
                int maxHeight = resources.getDimensionPixelSize(R.dimen.notification_large_icon_height);
                if (bitmap.getWidth() > maxWidth || bitmap.getHeight() > maxHeight) {
                    double scale = Math.min((double) maxWidth / Math.max(1, bitmap.getWidth()), (double) maxHeight / Math.max(1, bitmap.getHeight()));
                    bitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scale), (int) Math.ceil(bitmap.getHeight() * scale), true);
                }
            }
            // The IconCompat is filled in field by field as a bitmap icon (type 1) with no tint
            // list and the default tint mode, so the conversion below takes case 1 and skips both
            // tint steps.
            IconCompat iconCompat = new IconCompat(0);
            iconCompat.mData = null;
            iconCompat.mParcelable = null;
            iconCompat.mInt1 = 0;
            iconCompat.mInt2 = 0;
            iconCompat.mTintList = null;
            iconCompat.mTintMode = IconCompat.DEFAULT_TINT_MODE;
            iconCompat.mTintModeStr = null;
            iconCompat.mType = 1;
            iconCompat.mObj1 = bitmap;
            largeIcon = iconCompat;
        }

        String title = getString(R.string.app_name);
        CharSequence contentTitle = title;
        // Title and text are cut to their first 5120 characters, so a 6000-character status keeps
        // characters 0 to 5119.
        if (contentTitle != null && title.length() > 5120) {
            contentTitle = title.subSequence(0, 5120);
        }
        CharSequence truncatedText = contentText.length() > 5120 ? contentText.subSequence(0, 5120) : contentText;

        // ONGOING keeps the user from dismissing the notification, and ONLY_ALERT_ONCE stops later
        // updates of the same notification from alerting again. The builder reads both flags back
        // below.
        notification.flags |= Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;

        Bundle bundle = new Bundle();
        // On API 26 and later the builder comes from NotificationApi26.createBuilder; older
        // versions use the plain constructor.
        Notification.Builder builder = sdkInt >= 26 ? NotificationApi26.createBuilder(this) : new Notification.Builder(this);

        // Copies the fields of the fresh Notification into the builder; apart from when, icon and
        // flags, they still hold their defaults.
        builder.setWhen(notification.when).setSmallIcon(notification.icon, notification.iconLevel).setContent(notification.contentView).setTicker(notification.tickerText, null).setVibrate(notification.vibrate).setLights(notification.ledARGB, notification.ledOnMS, notification.ledOffMS)
                .setOngoing((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0).setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0).setAutoCancel((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0).setDefaults(notification.defaults).setContentTitle(contentTitle).setContentText(truncatedText).setContentInfo(null).setContentIntent(pendingIntent).setDeleteIntent(notification.deleteIntent).setFullScreenIntent(null, (notification.flags & Notification.FLAG_HIGH_PRIORITY) != 0).setNumber(0).setProgress(0, 0, false);

        Icon icon;
        // Labeled block: case -1 leaves the whole block and skips the tint steps, while every
        // other case leaves only the switch and falls through to tinting.
        resolveIcon:
        {
            if (largeIcon == null) {
                icon = null;
            } else {
                int type = largeIcon.mType;
                switch (type) {
                    case -1:
                        // 已是平台 Icon，不再套用着色
                        icon = (Icon) largeIcon.mObj1;
                        break resolveIcon;
                    case 1:
                        icon = Icon.createWithBitmap((Bitmap) largeIcon.mObj1);
                        break;
                    // The resource package comes from mString1, or else from the text before the
                    // first colon of the resource name in mObj1, so "pkg:drawable/icon" yields
                    // "pkg".
                    case 2: {
                        String resPackage;
                        if (type == -1) {
                            Object obj = largeIcon.mObj1;
                            if (sdkInt >= 28) {
                                resPackage = IconApi28.getResPackage(obj);
                            } else {
                                try {
                                    resPackage = (String) obj.getClass().getMethod("getResPackage").invoke(obj);
                                } catch (IllegalAccessException e) {
                                    Log.e("IconCompat", "Unable to get icon package", e);
                                    resPackage = null;
                                } catch (InvocationTargetException e2) {
                                    Log.e("IconCompat", "Unable to get icon package", e2);
                                    resPackage = null;
                                } catch (NoSuchMethodException e3) {
                                    Log.e("IconCompat", "Unable to get icon package", e3);
                                    resPackage = null;
                                }
                            }
                        } else if (type != 2) {
                            throw new IllegalStateException("called getResPackage() on " + largeIcon);
                        } else {
                            String packageName = largeIcon.mString1;
                            if (packageName == null || TextUtils.isEmpty(packageName)) {
                                resPackage = ((String) largeIcon.mObj1).split(":", -1)[0];
                            } else {
                                resPackage = largeIcon.mString1;
                            }
                        }
                        icon = Icon.createWithResource(resPackage, largeIcon.mInt1);
                        break;
                    }
                    case 3:
                        // The bytes in mObj1 are read starting at offset mInt1 for mInt2 bytes, as
                        // Icon.createWithData expects.
                        icon = Icon.createWithData((byte[]) largeIcon.mObj1, largeIcon.mInt1, largeIcon.mInt2);
                        break;
                    case 4:
                        icon = Icon.createWithContentUri((String) largeIcon.mObj1);
                        break;
                    case 5:
                        // Adaptive bitmap: a platform adaptive icon from API 26, otherwise a
                        // flattened legacy bitmap.
                        icon = sdkInt >= 26 ? AdaptiveIconApi26.create((Bitmap) largeIcon.mObj1) : Icon.createWithBitmap(IconCompat.createLegacyIconFromAdaptiveIcon((Bitmap) largeIcon.mObj1, false));
                        break;
                    case 6:
                        // Content and file URIs are opened through the ContentResolver. Any other
                        // scheme treats mObj1 as a file path, and a failed open ends in
                        // IllegalStateException.
                        if (sdkInt >= 30) {
                            icon = IconApi30.createAdaptiveFromUri(largeIcon.getUri());
                        } else {
                            Uri uri = largeIcon.getUri();
                            String scheme = uri.getScheme();
                            InputStream stream = null;
                            if ("content".equals(scheme) || "file".equals(scheme)) {
                                try {
                                    stream = getContentResolver().openInputStream(uri);
                                } catch (Exception e4) {
                                    Log.w("IconCompat", "Unable to load image from URI: " + uri, e4);
                                }
                            } else {
                                try {
                                    String path = (String) largeIcon.mObj1;
                                    File file = new File(path);
                                    stream = new FileInputStream(file);
                                } catch (FileNotFoundException e5) {
                                    Log.w("IconCompat", "Unable to load image from path: " + uri, e5);
                                }
                            }
                            if (stream == null) {
                                throw new IllegalStateException("Cannot load adaptive icon from uri: " + largeIcon.getUri());
                            }
                            if (Build.VERSION.SDK_INT >= 26) {
                                icon = AdaptiveIconApi26.create(BitmapFactory.decodeStream(stream));
                            } else {
                                icon = Icon.createWithBitmap(IconCompat.createLegacyIconFromAdaptiveIcon(BitmapFactory.decodeStream(stream), false));
                            }
                        }
                        break;
                    default:
                        throw new IllegalArgumentException("Unknown type");
                }

                // The tint list and any non-default tint mode are copied onto the platform icon.
                ColorStateList colorStateList = largeIcon.mTintList;
                if (colorStateList != null) {
                    icon.setTintList(colorStateList);
                }

                PorterDuff.Mode tintMode = largeIcon.mTintMode;
                if (tintMode != IconCompat.DEFAULT_TINT_MODE) {
                    icon.setTintMode(tintMode);
                }
            }
        }

        // A null large icon is accepted and simply shows none.
        builder.setLargeIcon(icon).setSubText(null).setUsesChronometer(false).setPriority(Notification.PRIORITY_DEFAULT);
        Iterator actionIterator = actions.iterator();

        // With the action list empty, hasNext is false and the builder continues.
        if (actionIterator.hasNext()) {
            actionIterator.next().getClass();
            throw new ClassCastException();
        }

        // VISIBILITY_PRIVATE hides the notification's content on a secure lock screen; sound and
        // audio attributes are still null here.
        builder.setShowWhen(true).setLocalOnly(false).setGroup(null).setSortKey(null).setGroupSummary(false).setCategory(null).setColor(Notification.COLOR_DEFAULT).setVisibility(Notification.VISIBILITY_PRIVATE).setPublicVersion(null).setSound(notification.sound, notification.audioAttributes);

        // Below API 28, person names and people strings are merged through an ArraySet to drop
        // duplicates, so ["a","b"] plus ["b"] becomes two entries, in the set's order rather than
        // the input order.
        if (sdkInt < 28) {
            ArrayList personNames = new ArrayList(persons.size());
            Iterator personIterator = persons.iterator();

            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }

            int namesSize = personNames.size();
            int peopleSize = people.size();

            ArraySet merged = new ArraySet(peopleSize + namesSize);
            merged.addAll(personNames);
            merged.addAll(people);
            people = new ArrayList(merged);
        }

        // Each entry is passed to addPerson as a string.
        if (!people.isEmpty()) {
            int peopleCount = people.size();

            for (int index = 0; index < peopleCount; index++) {
                builder.addPerson((String) people.get(index));
            }
        }

        Bundle extras = null;
        // Car extensions are built only when invisible actions exist. The copy goes into the local
        // bundle and the original into the builder's extras.
        if (invisibleActions.size() > 0) {
            Bundle newExtras = new Bundle();
            Bundle carExtensions = newExtras.getBundle("android.car.EXTENSIONS");
            if (carExtensions == null) {
                carExtensions = new Bundle();
            }

            Bundle carExtensionsCopy = new Bundle(carExtensions);
            Bundle invisibleActionsBundle = new Bundle();

            if (invisibleActions.size() > 0) {
                if (invisibleActions.get(0) == null) {
                    throw null;
                }
                throw new ClassCastException();
            }

            carExtensions.putBundle("invisible_actions", invisibleActionsBundle);
            carExtensionsCopy.putBundle("invisible_actions", invisibleActionsBundle);
            newExtras.putBundle("android.car.EXTENSIONS", carExtensions);
            bundle.putBundle("android.car.EXTENSIONS", carExtensionsCopy);
            extras = newExtras;
        }

        int apiLevel = Build.VERSION.SDK_INT;
        // extras stays null when there are no invisible actions.
        builder.setExtras(extras);

        builder.setRemoteInputHistory((CharSequence[]) null);
        if (apiLevel >= 26) {
            NotificationApi26.setBadgeIconType(builder);
            NotificationApi26.setSettingsText(builder);
            NotificationApi26.setShortcutId(builder);
            NotificationApi26.setTimeoutAfter(builder);
            NotificationApi26.setGroupAlertBehavior(builder);
            // The literal is not empty, so on API 26 and later sound, defaults, lights and
            // vibration are all cleared and the notification stays silent.
            if (!TextUtils.isEmpty("evvanex_vpn")) {
                builder.setSound(null).setDefaults(0).setLights(0, 0, 0).setVibrate(null);
            }
        }
        if (apiLevel >= 28) {
            // From API 28 persons are checked here; with an empty list nothing is added.
            Iterator personIterator = persons.iterator();
            if (personIterator.hasNext()) {
                personIterator.next().getClass();
                throw new ClassCastException();
            }
        }
        if (apiLevel >= 29) {
            NotificationApi29.setAllowSystemGeneratedContextualActions(builder);
            NotificationApi29.setBubbleMetadata(builder);
        }
        if (apiLevel >= 36) {
            NotificationApi36.applyDefaults(builder);
        }

        Notification builtNotification = builder.build();
        // Posting with the fixed id 3107 replaces any earlier notification with that id, so each
        // call updates the same ongoing notification instead of adding a new one.
        startForeground(3107, builtNotification);
    }

    // 以非受检方式重新抛出受检异常
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast to T is erased, so the original Throwable, checked or not, is thrown
        // unchanged. The RuntimeException return type only lets callers write throw
        // sneakyThrow(...).
        throw (T) thrown;
    }
}
