package jp.evvetro.android.obfuscated.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

/**
 * Line files (the session files): one record a line in dir + name. A failed read or write is
 * logged and reads as no file.
 */
public final class FileUtils {

    /** The app's data directory (the parent of getFilesDir) followed by sub. */
    public static String getFilePath(final Context context, final String sub) {
        // sub is appended as is, so it must start with a separator: "/files/x/" gives the data
        // directory followed by /files/x/.
        return context.getFilesDir().getParent() + sub;
    }

    /** The file's non-empty lines in order, or null when there is no file. */
    public static synchronized List<String> readLines(final Context context, final String name,
            final String dir) {
        final File file = new File(dir, name);
        // A directory of this name also reads as no file.
        if (!file.isFile()) {
            return null;
        }
        final List<String> lines = new ArrayList<String>();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are dropped, so positions count only non-empty lines, which is the
                // numbering removeLinesByIndex uses.
                if (!line.isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (IOException e) {
            Logger.error();
            return null;
        }
        return lines;
    }

    /** The first line containing needle, or null. */
    public static String readMatchingLine(final Context context, final String name, final String dir,
            final String needle) {
        // Not synchronized itself; only the read inside readLines holds the class lock.
        final List<String> lines = readLines(context, name, dir);
        if (lines != null) {
            for (final String line : lines) {
                if (line.contains(needle)) {
                    return line;
                }
            }
        }
        return null;
    }

    /** Writes line and a newline, after the file's lines when append, else in its place. */
    public static synchronized void appendLine(final Context context, final String name,
            final String dir, final String line, final boolean append) {
        final File file = new File(dir, name);
        // Creates the directory on first write, so writing does not fail just because it is
        // missing.
        file.getParentFile().mkdirs();
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, append), "UTF-8")) {
            writer.write(line + "\n");
        } catch (IOException e) {
            Logger.error();
        }
    }

    /** Puts newLine in place of each line containing needle. */
    public static synchronized void replaceLine(final Context context, final String name,
            final String dir, final String needle, final String newLine) {
        // The read and the rewrite both run under the class lock, so no other FileUtils write can
        // land between them.
        final List<String> lines = readLines(context, name, dir);
        if (lines != null) {
            for (int i = 0; i < lines.size(); i++) {
                if (lines.get(i).contains(needle)) {
                    lines.set(i, newLine);
                }
            }
            // The rewrite also leaves out the blank lines that readLines dropped.
            writeLines(name, dir, lines);
        }
    }

    public static synchronized void removeLinesContaining(final Context context, final String name,
            final String dir, final String needle) {
        final List<String> lines = readLines(context, name, dir);
        if (lines != null) {
            final List<String> kept = new ArrayList<String>();
            for (final String line : lines) {
                if (!line.contains(needle)) {
                    kept.add(line);
                }
            }
            writeLines(name, dir, kept);
        }
    }

    /** Removes the lines at these 0-based positions, as readLines lists them. */
    public static synchronized void removeLinesByIndex(final Context context, final String name,
            final String dir, final List<Integer> indexes) {
        final List<String> lines = readLines(context, name, dir);
        if (lines != null) {
            final List<String> kept = new ArrayList<String>();
            for (int i = 0; i < lines.size(); i++) {
                // contains(i) boxes i and compares by value, so Integer entries match. Positions
                // past the end match nothing.
                if (!indexes.contains(i)) {
                    kept.add(lines.get(i));
                }
            }
            writeLines(name, dir, kept);
        }
    }

    public static synchronized void deleteFile(final Context context, final String name,
            final String dir) {
        new File(dir, name).delete();
    }

    /**
     * Restores dirPath + name from its backup. Nothing writes a backup, so there is none to
     * restore and this gives false.
     */
    public static boolean restoreFile(final Context context, final String dirPath, final String name) {
        return false;
    }

    /**
     * Not synchronized; every caller already holds the class lock.
     */
    private static void writeLines(final String name, final String dir, final List<String> lines) {
        // Overwrites the whole file, and an empty list leaves an empty file rather than no file.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(new File(dir, name)), "UTF-8")) {
            for (final String line : lines) {
                writer.write(line + "\n");
            }
        } catch (IOException e) {
            Logger.error();
        }
    }
}
