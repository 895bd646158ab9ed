/*
 * Test helper: steps with checks between them. follow() skips "#" lines; read through this
 * list, such a line first runs the test's check for it, at that point of the run (the screen the
 * steps before it left on top), so a job test can look at a screen it passes through or act as a
 * device or the cloud would.
 */
package com.lorrotor.homgar.start;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.lorrotor.homgar.api.Business;

final class StepChecks {
    interface Check {
        void run(String line) throws Exception;
    }

    static List<String> withChecks(List<String> steps, Check check) {
        return new ArrayList<String>(steps) {
            @Override
            public Iterator<String> iterator() {
                Iterator<String> lines = super.iterator();
                return new Iterator<String>() {
                    public boolean hasNext() {
                        return lines.hasNext();
                    }

                    public String next() {
                        String line = lines.next();
                        try {
                            if (line.startsWith("#")) check.run(line);
                        } catch (RuntimeException | Error e) {
                            throw e;
                        } catch (Exception e) {
                            throw new IllegalStateException(e);
                        }
                        return line;
                    }
                };
            }
        };
    }

    /** Posts a JSON body to the stand-in with the signed-in user's token, as a device or the React Native screens would. */
    static String post(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + System.getProperty("homgar.host.port") + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.setRequestProperty("auth", Business.INSTANCE.getMToken());
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Copies what the run prints (the stand-in's call log among it) into the returned buffer, beside the console. */
    static ByteArrayOutputStream copyOutput(PrintStream console) {
        ByteArrayOutputStream copy = new ByteArrayOutputStream();
        System.setOut(new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                console.write(b);
                copy.write(b);
            }
        }, true));
        return copy;
    }
}
