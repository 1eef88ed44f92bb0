/*
 * Writes through real AppLoggerFile instances in a JUnit temporary folder and reads the files back
 * to check level filtering. AppLoggerFactory.createIAppLogger takes the folder, the level, a
 * boolean, and three strings. The main log opens with a header built from those strings, as "#
 * brand, version 1.2 (12)" shows. No file exists until something is written, and
 * existsRealLogFilesInFS reports that.
 */
package com.fm.log;

import com.fm.libcore4all.core.interfaces.IAppLogger;
import com.fm.log.core.enums.LogLevelTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class AppLoggerFileTest {

    /**
     * The folder is removed after each test, so every test starts with no log files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesOnlyRecordsUpToItsLevel() throws Exception {
        File dir = tmp.newFolder("log");
        AppLoggerFile logger = (AppLoggerFile) AppLoggerFactory.createIAppLogger(dir.getAbsolutePath(), LogLevelTypes.INFO, false, "brand", "1.2", "12");
        // Creating the logger alone writes nothing to disk.
        assertFalse(logger.existsRealLogFilesInFS());

        logger.logError("T", "an error", new IllegalStateException("boom"));
        logger.info("T", "an info");
        // The spam record is DEBUG, so at INFO it is dropped and the spam file is never created.
        logger.infoForSpamLog("T", "a spam record", null);

        String main = read(logger.getMainLogFile());
        assertTrue(main.startsWith("# brand, version 1.2 (12)"));
        // An error record holds the level name, the message and the exception's own message.
        assertTrue(main.contains("ERROR") && main.contains("an error") && main.contains("boom"));
        assertTrue(main.contains("an info"));
        assertFalse("spam is DEBUG", logger.getSpamLogFile().exists());
        assertTrue(logger.existsRealLogFilesInFS());

        // A separate folder, so this main log holds only this logger's records. At ERROR the info
        // record is filtered out.
        IAppLogger errorsOnly = AppLoggerFactory.createIAppLogger(tmp.newFolder("log2").getAbsolutePath(), LogLevelTypes.ERROR, false, "b", "v", "c");
        errorsOnly.info("T", "an info");
        errorsOnly.logError("T", "an error", null);
        String main2 = read(((AppLoggerFile) errorsOnly).getMainLogFile());
        assertTrue(main2.contains("an error"));
        assertFalse(main2.contains("an info"));
    }

    @Test
    public void offWritesOnlyTheCrashLog() throws Exception {
        AppLoggerFile logger = (AppLoggerFile) AppLoggerFactory.createIAppLogger(tmp.newFolder("log").getAbsolutePath(), LogLevelTypes.OFF, false, "b", "v", "c");
        // At OFF, logError writes nothing, but addErrorToCrashLog still writes the crash log.
        logger.logError("T", "an error", null);
        logger.addErrorToCrashLog("Application crashed", new RuntimeException("x"));

        assertFalse(logger.getMainLogFile().exists());
        assertTrue(read(logger.getCrashLogFile()).contains("Application crashed"));

        // With false passed, the crash log is deleted as well.
        logger.deleteLogFilesExceptCurrent(false);
        assertFalse("sent crash log is removed", logger.getCrashLogFile().exists());
    }

    private static String read(File f) throws Exception {
        // Reads the whole file as UTF-8, and throws if the file does not exist.
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }
}
