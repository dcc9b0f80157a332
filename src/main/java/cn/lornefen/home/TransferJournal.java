/*
 * Keeps the state of one resumable transfer as a JSON journal, and gives a fixed path for its
 * partly downloaded file in the same directory. save writes the journal, read parses it back, and
 * clear removes both files; all three lock the instance, so they never interleave.
 */
package cn.lornefen.home;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

final class TransferJournal {
    final File partial;
    private final AtomicFile journal;

    TransferJournal(Context context) {
        File directory = new File(context.getNoBackupFilesDir(), "transfer");
        // Stored under the no-backup directory so the journal and partial download stay out of backups.
        directory.mkdirs();
        journal = new AtomicFile(new File(directory, "task.json"));
        partial = new File(directory, "download.part");
    }

    /**
     * AtomicFile writes to a separate file and replaces the journal only in finishWrite, so a
     * failed write keeps the previous state; failWrite discards the partial copy before the error
     * is rethrown.
     */
    synchronized void save(JSONObject state) throws IOException {
        FileOutputStream stream = null;
        try {
            stream = journal.startWrite();
            stream.write(state.toString().getBytes(StandardCharsets.UTF_8));
            journal.finishWrite(stream);
        } catch (IOException error) {
            if (stream != null) {
                journal.failWrite(stream);
            }
            throw error;
        }
    }

    /**
     * Returns null when no journal exists; a corrupt journal becomes an IOException, so callers
     * handle one error type.
     */
    synchronized JSONObject read() throws IOException {
        if (!journal.getBaseFile().exists()) {
            return null;
        }
        try {
            return new JSONObject(new String(journal.readFully(), StandardCharsets.UTF_8));
        } catch (JSONException error) {
            throw new IOException("无法读取上次传输任务", error);
        }
    }

    synchronized void clear() {
        journal.delete();
        partial.delete();
    }
}
