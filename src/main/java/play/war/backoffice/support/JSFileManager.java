/*
 * Serves file requests that arrive as JSON objects. receiveAction reads the method name and
 * dispatches to one of five operations: an existence check by URL, an existence check by file
 * name, a save, a load or a delete. Each operation runs on one shared single-thread executor, so
 * operations execute one at a time in submission order. Each result goes back through
 * OnFileListener with the request's callbackHash, so the caller can match reply to request. File
 * names are resolved through fullPathInBase, which rejects a name whose canonical path leaves the
 * base directory, while URL checks use PathConverter's URL-to-path mapping instead.
 */
package play.war.backoffice.support;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.mivetro.utilities.Log;

public class JSFileManager {

    /**
     * Set by the private constructor itself; getInstance creates it lazily on first use.
     */
    private static JSFileManager instance;
    /**
     * Shared by every queued operation below, which serialises reads, writes and deletes on one
     * thread.
     */
    private ExecutorService service = Executors.newSingleThreadExecutor();

    private JSFileManager(){
        instance = this;
    }

    public static JSFileManager getInstance() {
        if (instance == null){
            new JSFileManager();
        }
        return instance;
    }

    /**
     * Receives each operation's reply object and the callbackHash copied from the request.
     */
    public interface OnFileListener{
        void onFileCallback(JSONObject jsonObject, String callbackHash);
    }

    /**
     * A missing callbackHash or fileURL makes getString throw, which is printed and produces no
     * callback at all; the same holds for missing keys in the other operations.
     */
    public void existForURL(final JSONObject json, final OnFileListener onFileListener){
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callbackHash = json.getString("callbackHash");
                        String fileURL = json.getString("fileURL");
                        // Checks the URL-mapped location, the same path JSLoadFile renames
                        // downloads to, rather than a name under the base directory.
                        String path = PathConverter.getInstance().urlToPath(fileURL);
                        File file = new File(path);
                        boolean exist = file.exists();
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exist", exist);
                        // isSuccess is always true here; exist carries the actual answer.
                        jsonObject.put("isSuccess", true);
                        if (onFileListener != null){
                            onFileListener.onFileCallback(jsonObject, callbackHash);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void existFile(final JSONObject json, final OnFileListener onFileListener) {
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callbackHash = json.getString("callbackHash");
                        String fileName = json.getString("fileName");
                        // Calls the String overload below, which turns a rejected name into false.
                        boolean exist = existFile(fileName);
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("exist", exist);
                        jsonObject.put("isSuccess", true);
                        if (onFileListener != null){
                            onFileListener.onFileCallback(jsonObject, callbackHash);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs synchronously on the caller's thread and returns false when the name fails the
     * base-directory check or any error occurs.
     */
    public boolean existFile(String fileName){
        try {
            String path = fullPathInBase(fileName);
            File file = new File(path);
            return file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public void saveToFile(final JSONObject json, final OnFileListener onFileListener){
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callbackHash = json.getString("callbackHash");
                        String fileName = json.getString("fileName");
                        String data = json.getString("data");
                        // Only an IOException from the write, including a rejected or empty name,
                        // reports isSuccess false; other exceptions end the task without a
                        // callback.
                        boolean isSuccess = true;
                        try {
                            saveToFile(fileName, data);
                        } catch (IOException e) {
                            e.printStackTrace();
                            isSuccess = false;
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("isSuccess", isSuccess);
                        if (onFileListener != null){
                            onFileListener.onFileCallback(jsonObject, callbackHash);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves without sending a reply, but still runs on the shared executor after any earlier
     * queued operation.
     */
    public void saveToFileData(final String fileName, final String data) {
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        saveToFile(fileName, data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadFromFile(final JSONObject json, final OnFileListener onFileListener){
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callbackHash = json.getString("callbackHash");
                        String fileName = json.getString("fileName");
                        String content = null;
                        try {
                            // readFile returns null on any read error, and a rejected name throws
                            // IOException here, so both cases report isSuccess false.
                            content = readFile(fullPathInBase(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("isSuccess", content != null);
                        // With null content, org.json's put removes the key, so a failed load
                        // carries no data field.
                        jsonObject.put("data", content);
                        if (onFileListener != null){
                            onFileListener.onFileCallback(jsonObject, callbackHash);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void removeFileName(final JSONObject json, final OnFileListener onFileListener) {
        try {
            service.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        String callbackHash = json.getString("callbackHash");
                        String fileName = json.getString("fileName");
                        boolean isSuccess = false;
                        try {
                            File file = new File(fullPathInBase(fileName));
                            // isSuccess is true only when the file existed and delete succeeded; a
                            // missing file reports false.
                            isSuccess = file.exists() && file.delete();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("isSuccess", isSuccess);
                        if (onFileListener != null){
                            onFileListener.onFileCallback(jsonObject, callbackHash);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void receiveAction(JSONObject json, OnFileListener onFileListener) {
        try {
            // The method name existFileName selects existFile. An unknown name is logged and gets
            // no callback.
            String method = json.getString("method");

            int actionIndex = -1;
            switch (method) {
                case "existForURL": actionIndex = 0; break;
                case "existFileName": actionIndex = 1; break;
                case "saveToFile": actionIndex = 2; break;
                case "loadFromFile": actionIndex = 3; break;
                case "removeFileName": actionIndex = 4; break;
            }

            switch (actionIndex) {
                case 0:
                    existForURL(json, onFileListener);
                    break;
                case 1:
                    existFile(json, onFileListener);
                    break;
                case 2:
                    saveToFile(json, onFileListener);
                    break;
                case 3:
                    loadFromFile(json, onFileListener);
                    break;
                case 4:
                    removeFileName(json, onFileListener);
                    break;
                default:
                    Log.log("[JSFileManager] Unknown method: " + method);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * Helper methods
    * */

    private String readFile(String path){
        // Reads the whole file in 8192-character chunks using the platform default charset; any
        // error, such as a missing file, is printed and yields null.
        try (FileInputStream inputStream = new FileInputStream(path)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            char[] buffer = new char[8192];
            int count;
            StringBuilder sb = new StringBuilder();
            while ((count = reader.read(buffer)) != -1) {
                sb.append(buffer, 0, count);
            }
            return sb.toString();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Resolves fileName through PathConverter and checks that the canonical result stays inside
     * the base directory. The base is the parent of the path that the name's last component alone
     * maps to.
     */
    private static String fullPathInBase(String fileName) throws IOException {
        PathConverter converter = PathConverter.getInstance();
        String path = converter.fullPathForFile(fileName);
        File baseDir = new File(converter.fullPathForFile(new File(fileName).getName())).getParentFile();
        // A path with no parent falls back to the current working directory as the base.
        if (baseDir == null) baseDir = new File("");
        String base = baseDir.getAbsoluteFile().getCanonicalPath();
        String target = new File(path).getAbsoluteFile().getCanonicalPath();
        // The separator is appended before the prefix test so that a sibling directory cannot
        // pass. For example, with base /d, target /d2/x does not start with /d/ and is rejected,
        // while /d/x passes.
        if (!target.equals(base) && !target.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Invalid file name: " + fileName);
        }
        return path;
    }

    private void saveToFile(String fileName, String content) throws IOException {
        // An empty or null name is rejected before any path is resolved.
        if (fileName == null || fileName.isEmpty()) throw new IOException("Invalid file name: " + fileName);
        String path = fullPathInBase(fileName);
        File file = new File(path);
        // Any existing file is removed first, so the file ends up holding only the new content.
        if (file.exists()) file.delete();

        // FileWriter uses the platform default charset, matching readFile's reader.
        BufferedWriter writer = new BufferedWriter(new FileWriter(path));
        try {
            writer.write(content);
            writer.flush();
        } finally {
            writer.close();
        }
    }

}
