/*
 * Drives AudioCacheService from the command line through AndroidHost. It prints every broadcast
 * after each step and, at the end, what a bound client reads for each URI used. Last come the
 * broadcasts caused by destroying the service.
 */
package com.callevio.masmo3akichkabdil7amid;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Runs AudioCacheService on the steps in -Dsteps, each an action and NAME=value extras, the steps
 * split on ';'. It prints the app's broadcasts, then what a bound client reads of each FROM_URI:
 *
 * mvn -q test -Dtest=AudioCacheExample -Dsteps="DOWNLOAD FROM_URI=http://127.0.0.1:8000/a.mp3; SAVE_CACHE"
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    /**
     * Index of the first broadcast not yet printed; it persists across print calls, so each
     * broadcast is printed once.
     */
    private int printed;

    @Test
    @SuppressWarnings("unchecked")
    public void run() throws Exception {
        AndroidHost host = new AndroidHost();
        Set<String> uris = new LinkedHashSet<String>();

        print(host);
        for (String step : System.getProperty("steps", "").split(";")) {
            String[] words = step.trim().split("\\s+");
            // A blank step, such as the one after a trailing ';' or when steps is unset, is
            // skipped.
            if (words[0].isEmpty()) continue;
            List<Object> extras = new ArrayList<Object>();
            for (int i = 1; i < words.length; i++) {
                // Each word must contain '='. The value is everything after the first '=', so it
                // may contain '=' itself. A word without '=' makes substring throw and the run
                // fail.
                String name = words[i].substring(0, words[i].indexOf('='));
                String value = words[i].substring(name.length() + 1);
                extras.add(name);
                // true or false become Boolean and signed digits become Integer, so PRIORITY=-3
                // gives -3; anything else stays a String.
                if (value.matches("true|false")) {
                    extras.add(Boolean.valueOf(value));
                } else if (value.matches("-?\\d+")) {
                    extras.add(Integer.valueOf(value));
                } else {
                    extras.add(value);
                }
                // The set keeps each URI once, in the order it was first seen.
                if (name.equals("FROM_URI")) uris.add(value);
            }
            System.out.println("> " + step.trim());
            host.run(words[0], extras.toArray());
            print(host);
        }

        AudioCacheService service = ((LocalBinder<AudioCacheService>) host.service.onBind(new Intent())).getService();
        System.out.println("> bound client");
        for (String uri : uris) {
            String path = service.getPath(uri);
            System.out.println(uri + ": status=" + service.getStatus(uri) + " cached=" + service.isCached(uri)
                    + " path=" + path + " exists=" + new File(path).exists());
        }
        System.out.println("> destroy");
        host.service.onDestroy();
        // settle lets services started during destroy finish, so their broadcasts get printed.
        host.settle();
        print(host);
    }

    /**
     * Prints the broadcasts sent since the last call, with the package left out of their names.
     */
    private void print(AndroidHost host) {
        for (; printed < host.broadcasts().size(); printed++) {
            Intent intent = host.broadcasts().get(printed);
            StringBuilder line = new StringBuilder(intent.getAction());
            for (String key : intent.getExtras().keySet()) {
                line.append(' ').append(key).append('=').append(intent.getExtras().get(key));
            }
            System.out.println("  " + line.toString().replace("com.callevio.masmo3akichkabdil7amid.", ""));
        }
    }
}
