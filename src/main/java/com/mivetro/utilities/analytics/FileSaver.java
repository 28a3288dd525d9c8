/*
 * Stores events as UTF-8 lines in a file under the app's files directory and hands them out oldest
 * first without rewriting the whole file. save appends. removeFirstLine marks the first live line
 * as consumed by overwriting its first byte with '-', and when there is room it writes a
 * "-!<offset>" header at the start that points past the consumed lines. getFirstEvent and
 * removeFirstLine both use findOffset to jump to that offset, then skip empty lines and lines
 * starting with '-'. Once the consumed position reaches the end of a file longer than one byte,
 * the file is deleted, and the next save creates it again.
 */
package com.mivetro.utilities.analytics;

import android.content.Context;

import com.mivetro.utilities.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Set IGNORE over line -> parse saved line as long and set offset where to read event
 * -! -> IGNORE
 */

public class FileSaver {
    /**
     * Appends stop once the file reaches this many bytes, so later events are dropped; the last
     * accepted event may cross the limit.
     */
    private static final int MAX_EVENT_FILE_SIZE = 10485760; // 10mb
    private static final String fileName = "mivetro-events.dat";
    private static final long CACHE_SIZE = 1;
    private File file;
    private String filePath;

    public FileSaver(Context context) {
        this(context, fileName);
    }

    /**
     * The same line queue kept in another file of the app's files directory.
     */
    public FileSaver(Context context, String fileName) {
        file = new File(context.getFilesDir(), fileName);
        if (!file.exists())
            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        filePath = file.getAbsolutePath();
    }

    public File getCacheFile() {
        return file;
    }

    protected long fileLength() {
        return file.length();
    }

    protected boolean fileExist() {
        return file != null && file.exists();
    }

    protected void deleteCacheFile() {
        try {
            file.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public synchronized void save(String event) {
        if (event == null)
            return;
        RandomAccessFile raf = null;
        try {
            Log.log("[FileSaver] save = " + event);
            raf = new RandomAccessFile(filePath, "rw");
            long pos = raf.length();

            if (pos < MAX_EVENT_FILE_SIZE) {
                raf.seek(pos);
                raf.write(event.getBytes("UTF-8"));
                raf.write('\n');
            }
            raf.close();
        } catch (Exception e) {
            Log.log("[FileSaver][save] error = " + e.getMessage());
        } finally {
            close(raf);
        }
    }

    public synchronized String getFirstEvent() {
        RandomAccessFile raf = null;
        try {
            if (!file.exists())
                return null;
            raf = new RandomAccessFile(filePath, "r");
            if (raf.length() == 0) {
                raf.close();
                return null;
            }

            // The offset is 0 when there is no header line, and -1 when the file is empty or was
            // just deleted.
            long offset = findOffset(raf);
            if (offset == -1)
                return null;
            raf.seek(offset);

            long pos = raf.getFilePointer();
            while (pos < raf.length()) {
                String str = raf.readLine();
                if (str != null && !str.isEmpty() && str.charAt(0) != '-') {
                    raf.close();
                    // readLine gives one char per byte; the events are saved as UTF-8.
                    return new String(str.getBytes("ISO-8859-1"), "UTF-8");
                }
                pos = raf.getFilePointer();
            }
            raf.close();
        } catch (Exception e) {
            Log.log("[FileSaver][getFirstEvent] error = " + e.getMessage());
        } finally {
            close(raf);
        }
        return null;
    }

    /**
     * Not synchronized itself; getFirstEvent takes the lock, and any failure reads as no events.
     */
    public boolean hasSavedEvents() {
        try {
            if (!file.exists())
                return false;
            return getFirstEvent() != null;
        } catch (Exception e) {
            Log.log("[FileSaver][hasSavedEvents] error = " + e.getMessage());
        }
        return false;
    }

    public synchronized void removeFirstLine() {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "rw");
            if (raf.length() == 0) {
                raf.close();
                return;
            }
            long offset = findOffset(raf);
            if (offset == -1)
                return;
            raf.seek(offset);

            long pos = raf.getFilePointer();
            while (pos < raf.length()) {
                String str = raf.readLine();
                if (str != null && !str.isEmpty() && str.charAt(0) != '-') {
                    setIgnoreLine(raf, str);
                    return;
                }
                pos = raf.getFilePointer();
            }
            raf.close();
        } catch (Exception e) {
            Log.log("[FileSaver][hasSavedEvents] error = " + e.getMessage());
        } finally {
            close(raf);
        }
    }

    /**
     * Called right after readLine has consumed the live line, so the pointer sits just past its
     * '\n'; with one byte per char, the pointer minus the length minus one is the line start.
     * Example: in "{a}\n{b}\n{c}\n" with {a} already marked, reading {b} leaves the pointer at 8.
     * The '-' goes to byte 4, and the 5-byte header "-!8\n-" fits before 8 and is written, giving
     * "-!8\n-b}\n{c}\n". For {a} the pointer was 4, so its header was skipped.
     */
    private void setIgnoreLine(RandomAccessFile raf, String str) {
        try {
            long oldOffset = raf.getFilePointer();
            long newOffset = oldOffset - str.length() - 1;
            long oldLength = raf.length();

            raf.seek(newOffset);
            raf.write('-');

            // The trailing "\n-" turns leftover bytes of an older, longer header into a skipped
            // line. The header is written only where it fits in the lines already read, before
            // the '\n' at oldOffset - 1; until then the readers skip the marked lines from 0.
            byte[] header = ("-!" + oldOffset + "\n-").getBytes();
            if (header.length < oldOffset) {
                raf.seek(0);
                raf.write(header);
            }
            raf.close();
            // The marked line was the last one, so no live line remains and the file is removed.
            if (oldOffset >= oldLength && oldLength > CACHE_SIZE) {
                removeFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the first line from position 0. "-!N" yields N, and any other first line yields 0. An
     * unparsable number also leaves 0, so reading starts at the top and skips the marked lines.
     */
    private long findOffset(RandomAccessFile raf) throws Exception {
        long offset = 0;

        long startPointer = raf.getFilePointer();
        if (startPointer != 0)
            raf.seek(0);
        String str = raf.readLine();
        if (str == null) {
            raf.close();
            return -1;
        }

        if (str.startsWith("-!")) {
            try {
                offset = Long.parseLong(str.substring(2, str.length()));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A header pointing at or past the end means every line is consumed; the file is
            // deleted, and -1 tells callers there is nothing to read.
            if (offset >= raf.length() && raf.length() > CACHE_SIZE) {
                raf.close();
                removeFile();
                return -1;
            }
        }
        return offset;
    }

    private static void close(RandomAccessFile raf) {
        try {
            if (raf != null)
                raf.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void removeFile() {
        File file = new File(filePath);
        if (file.exists()) {
            Log.log("Remove File");
            file.delete();
        }
    }
}
