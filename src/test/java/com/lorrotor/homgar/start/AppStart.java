/*
 * The start: runs the app as a user would (see AppHost) and follows a file of user steps. Not a test
 * (its name does not end in Test):
 *   mvn -o test -Dtest=AppStart -Dsteps=stubs/server/start-steps.txt
 */
package com.lorrotor.homgar.start;

import org.junit.Test;

import java.nio.file.Files;
import java.nio.file.Paths;

public class AppStart extends AppHost {
    @Test
    public void start() throws Exception {
        follow(Files.readAllLines(Paths.get(System.getProperty("steps", "stubs/server/start-steps.txt"))));
    }
}
