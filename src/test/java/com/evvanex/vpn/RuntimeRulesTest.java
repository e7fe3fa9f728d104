/*
 * Checks two rules directly, without the plug-in. decrypt turns away blobs without a whole header.
 * The geodata installer keeps a large installed file, replaces a small one from the bundled
 * assets, and refuses a bundled file that is too small.
 */
package com.evvanex.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.res.AssetManager;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vpn.runtime.GeoDataInstaller;
import vpn.runtime.LocalDataCrypto;

/** The rules the jobs rest on: the encrypted blob format and the geodata install. */
@RunWith(RobolectricTestRunner.class)
public class RuntimeRulesTest {
    private final File directory = RuntimeEnvironment.getApplication().getFilesDir();

    @Test
    public void decryptRejectsShortOrHeaderlessBlob() {
        devicestubs.AndroidKeyStoreProvider.register();
        // 48 zero bytes, so no header at the start.
        byte[] headerless = new byte[48];
        // The header copied into 31 bytes, cut off or padded with zeros. Both blobs must fail with
        // the same message.
        for (byte[] blob : new byte[][]{Arrays.copyOf(LocalDataCrypto.MAGIC_HEADER, 31), headerless}) {
            IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
                () -> LocalDataCrypto.decrypt(blob, "vpn-runtime"));
            assertEquals("Encrypted local data has an invalid format", error.getMessage());
        }
    }

    @Test
    public void geoDataKeepsLargeFileAndReplacesSmallOne() throws Exception {
        byte[] large = new byte[2048];
        Files.write(new File(directory, "geoip.metadb").toPath(), large);
        // A 10-byte geosite.dat is small enough to be replaced by the bundled copy, which the
        // length check below confirms.
        Files.write(new File(directory, "geosite.dat").toPath(), new byte[10]);
        AssetManager assets = RuntimeEnvironment.getApplication().getAssets();
        GeoDataInstaller.INSTANCE.installGeoData(assets, directory);
        assertEquals(2048, new File(directory, "geoip.metadb").length());
        try (var bundled = assets.open("geodata/geosite.dat")) {
            assertEquals(bundled.readAllBytes().length, new File(directory, "geosite.dat").length());
        }
    }

    @Test
    public void geoDataRejectsTooSmallBundledFile() throws Exception {
        // A zip with an assets/ entry can be added as an asset path, giving an AssetManager whose
        // only geodata is a 1024-byte geoip.metadb.
        File apk = new File(directory, "small-assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            zip.putNextEntry(new ZipEntry("assets/geodata/geoip.metadb"));
            zip.write(new byte[1024]);
        }
        // The constructor and addAssetPath are not public SDK API, so they are reached by
        // reflection.
        AssetManager assets = AssetManager.class.getDeclaredConstructor().newInstance();
        AssetManager.class.getMethod("addAssetPath", String.class).invoke(assets, apk.getPath());
        IllegalArgumentException error = assertThrows(IllegalArgumentException.class,
            () -> GeoDataInstaller.INSTANCE.installGeoData(assets, directory));
        assertEquals("Bundled Mihomo data is invalid: geoip.metadb", error.getMessage());
    }
}
