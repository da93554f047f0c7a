/*
 * Base of the tests that drive one stand-in server per test: a temporary working folder, the
 * server a @BeforeEach starts in it, and its stop after each test.
 */
package com.priralix.specter;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

abstract class ServerTest {
    @TempDir
    Path folder;
    SpecterServer test;

    @AfterEach
    void stop() {
        test.close();
    }
}
