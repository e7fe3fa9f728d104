/*
 * Reads the script line by line, skipping blank lines and # comments. Host actions go straight to
 * PluginHost and everything else goes through host.call. After each line it prints the answer, the
 * notification text and whether runtime.enc exists, and data carries the last resolved data string
 * into later $data placeholders.
 */
package com.evvanex.vpn;

import android.content.ClipboardManager;

import app.tauri.plugin.Invoke;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: hosts the plug-in as Tauri and Android would and runs the script named by
 * -Dscript, one line a call: a command and its JSON arguments ("$data" stands for the last
 * resolved "data"), or a host action: "consent given|granted|denied", "revoke", "destroy".
 * Run: mvn -q test -Dtest=SessionExample -Dscript=examples/session.txt
 */
@RunWith(RobolectricTestRunner.class)
public class SessionExample {
    @Test
    public void run() throws Exception {
        PluginHost host = new PluginHost();
        String data = "";
        for (String line : Files.readAllLines(Path.of(System.getProperty("script")))) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Splits once at the first space: "consent denied" gives the word consent and the
            // answer denied, and a command line gives the command and its whole JSON.
            String[] words = line.strip().split(" ", 2);
            // A command with no arguments passes an empty string, which Invoke reads as {}.
            String rest = words.length > 1 ? words[1] : "";
            switch (words[0]) {
                case "consent" -> host.setConsent(rest);
                case "revoke" -> host.revoke();
                case "destroy" -> host.destroy();
                default -> {
                    Invoke invoke = host.call(words[0], rest.replace("$data", data));
                    if (invoke.getError() != null) {
                        System.out.println("  rejected: " + invoke.getError());
                    } else {
                        System.out.println("  resolved: " + invoke.getResult());
                        // A result without data keeps the earlier value, so $data still refers to
                        // the last data seen.
                        data = invoke.getResult().optString("data", data);
                    }
                    if (words[0].equals("copyText")) {
                        ClipboardManager clipboard = host.activity.getSystemService(ClipboardManager.class);
                        System.out.println("  clipboard: " + clipboard.getPrimaryClip().getItemAt(0).getText());
                    }
                }
            }
            System.out.println("  notification: " + host.notificationText() + ", runtime.enc "
                + (host.runtimeFile("runtime.enc").exists() ? "present" : "absent"));
        }
    }
}
