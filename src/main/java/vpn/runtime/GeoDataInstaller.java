/*
 * Ensures two bundled geodata files exist in the given directory, copying each from the assets
 * folder only when the current file is absent or no larger than 1024 bytes. Each copy is written
 * to a sibling file with a .download suffix and size-checked. Only then does it replace the target
 * by delete and rename, so a failed copy never overwrites a good file with a partial one. The
 * method is synchronized on the single shared instance, so concurrent callers install one at a
 * time.
 */
package vpn.runtime;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.ConstantsKt;

import kotlin.collections.CollectionsKt;

/** Copies bundled Mihomo geodata from assets when it is missing or too small. */
public final class GeoDataInstaller {
    public static final GeoDataInstaller INSTANCE = new GeoDataInstaller();

    synchronized public void installGeoData(AssetManager assets, File filesDir)
        throws InvocationTargetException, IOException, IllegalAccessException {
        for (String name : CollectionsKt.listOf("geoip.metadb", "geosite.dat")) {
            File target = new File(filesDir, name);
            // Size gate: a 1025-byte file is kept, while a missing or 1024-byte file is
            // reinstalled.
            if (target.isFile() && target.length() > 1024L) {
                continue;
            }
            File temporary = new File(filesDir, name + ".download");
            temporary.delete();
            InputStream input = assets.open("geodata/" + name);
            try {
                FileOutputStream output = new FileOutputStream(temporary);
                try {
                    ByteStreamsKt.copyTo(input, output, ConstantsKt.DEFAULT_BUFFER_SIZE);
                } catch (Throwable error) {
                    CloseableKt.closeFinally(output, error);
                    throw error;
                }
                output.close();
            } catch (Throwable error) {
                CloseableKt.closeFinally(input, error);
                throw error;
            }
            input.close();
            if (temporary.length() <= 1024L) {
                throw new IllegalArgumentException("Bundled Mihomo data is invalid: " + name);
            }
            if (target.exists() && !target.delete()) {
                throw new IllegalArgumentException("Unable to replace Mihomo data: " + name);
            }
            if (!temporary.renameTo(target)) {
                throw new IllegalArgumentException("Unable to install Mihomo data: " + name);
            }
        }
    }
}
