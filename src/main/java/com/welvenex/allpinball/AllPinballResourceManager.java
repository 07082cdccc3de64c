/*
 * Serves game resources from three places: the expansion (.obb) zip, the app's external files
 * directory, and the bundled APK assets. The constructor fills the static app and asset-manager
 * fields that every static method relies on. tableResourcesAreOk then opens the zip when the
 * assets hold no Tables folder, and ensureSonicFilesAreOk unpacks the zip's .ckb and .ogg entries
 * to external storage. Callers size a buffer with getResourceSize and fill it with
 * getResourceData; both try the zip for "Tables/" paths, then disk, then assets. The private-file
 * helpers work in the internal files directory and return 1 or 0 as a long.
 */
package com.welvenex.allpinball;

import android.content.res.AssetManager;
import android.os.Environment;
import android.os.Message;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AllPinballResourceManager {
    /**
     * Expansion archive opened by tableResourcesAreOk; it stays null until then, and the static
     * lookups test it before use.
     */
    static ZipFile mZip;
    /**
     * Set to true only together with a successful zip open, and never reset in this class.
     */
    static boolean mZipInitialized;

    static private AllPinballApplication mApp;
    static private AllPinballResourceManager mMe;
    static private AssetManager mAssetManager;

    /**
     * Location codes for getFolderList: Resources uses the zip or the assets, PrivateFiles
     * resolves the path under the internal files directory, and Root or any other value treats the
     * path as a plain filesystem path.
     */
    static int kLocationRoot = 0;
    static int kLocationResources = 1;
    static int kLocationPrivateFiles = 2;

    /**
     * Fills the whole buffer from the stream.
     * @param inputStream source stream
     * @param dst output buffer
     * @return true if the buffer was filled and the stream holds no more bytes
     * @throws IOException
     */
    static private boolean readFully(InputStream inputStream, byte[] dst) throws IOException {
        int capacity = dst.length;
        int nread = 0;

        while (nread < capacity) {
            // A read may return fewer bytes than asked for, so the offset advances by each count;
            // for example, a 10-byte buffer filled by reads of 4 and then 6 bytes ends the loop.
            int n = inputStream.read(dst, nread, capacity - nread);
            if (n < 0) {
                // end of stream before the buffer was filled
                return false;
            } else if (n == 0) {
                // A zero-byte read retries at the same offset.
                continue;
            }
            nread += n;
        }
        // the stream must not be longer than the buffer
        return inputStream.read() == -1;
    }

    public AllPinballResourceManager() {
        mMe = this;
        // The static methods all go through these fields, so an instance must be built before any
        // of them runs, and AllPinballApplication.sApp must already be set.
        mApp = AllPinballApplication.sApp;
        mAssetManager = mApp.getAssets();
    }



    /* Checks if external storage is available for reading */
    public static boolean externalStorageIsReadable() {
        String state = Environment.getExternalStorageState();
        // A read-only mount still counts as readable.
        if(Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            return true;
        }
        return false;
    }

    public static boolean externalStorageIsWritable() {
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) ){
            return true;
        }
        return false;
    }

    /**
     * Canonical paths resolve ".." and symlinks before the comparison, and any IOException counts
     * as outside. The appended separator stops a sibling from matching: base "/d/files" would
     * otherwise accept "/d/files2/x".
     */
    private static boolean isInsideFolder(File base, File file) {
        try {
            String basePath = (base != null ? base : new File("")).getCanonicalPath();
            if (!basePath.endsWith(File.separator)) basePath += File.separator;
            return file.getCanonicalPath().startsWith(basePath);
        } catch (IOException e) {
            return false;
        }
    }

    private void _copyFile(ZipEntry entry, File file) {
        try {
            InputStream inputStream = mZip.getInputStream(entry);
            OutputStream outputStream = new FileOutputStream(file);
            byte[] buffer = new byte[1024];
            int count;
            // The loop stops when read returns 0 or -1.
            while((count = inputStream.read(buffer)) > 0)
                outputStream.write(buffer, 0, count);
            inputStream.close();
            outputStream.close();
        } catch (Exception e){
            e.printStackTrace();
            // A partly copied file is not left behind, and the player is told of the failure.
            file.delete();
            mApp.mHandler.sendMessage(Message.obtain(mApp.mHandler, AllPinballApplication.kMessageAlert, e.getMessage()));
        }
    }

    public boolean tableResourcesAreOk(){
        if(mZipInitialized && (mZip != null)) return true;
        try {
            // If the APK bundles its tables, the zip is never opened, so mZip stays null and every
            // lookup falls through to the assets.
            if(mAssetManager.list("Tables").length > 0) return true;

            String folderToFind = Environment.getExternalStorageDirectory().toString()
                    + File.separator + "Android" + File.separator + "obb" + File.separator
                    + mApp.getPackageName();
            File folder = new File(folderToFind);
            String[] fileList = folder.list();
            String obbPath = null;

            if((fileList != null) && (fileList.length > 0)) {
                for (int i = 0; i < fileList.length; i++) {
                    // This looks in <external storage>/Android/obb/<package> and accepts the first
                    // name shaped like "main.<anything>.<package>.obb", in whatever order
                    // File.list returns.
                    if(fileList[i].startsWith ("main.")
                            && fileList[i].endsWith("." + mApp.getPackageName()+ ".obb")) {
                        obbPath = folderToFind + "/" + fileList[i];
                        break;
                    }
                }
                if((obbPath != null) && (obbPath.length() > 0)){
                    mZip = new ZipFile(obbPath);
                    mZipInitialized = true;
                    return true;
                }
            }
        }
        catch (IOException e) {
        }
        // A missing folder, no matching file, or any IOException from listing or opening the zip
        // all end here.
        return false;

    }

    public void ensureSonicFilesAreOk(AllPinballActivity activity){
        // Without an open zip nothing is copied, but the final progress of 1 is still reported
        // below.
        if(mZipInitialized) {
            File dataDir = mApp.getExternalFilesDir(null);
            Enumeration<? extends ZipEntry> zipEntries = mZip.entries();
            int counter = 0;
            int count = mZip.size();
            while (zipEntries.hasMoreElements()) {
                ZipEntry entry = zipEntries.nextElement();
                String entryName = entry.getName();
                if ((entryName.endsWith(".ckb")) || (entryName.endsWith(".ogg"))) {

                    // Splits the zip entry name into a directory part and a file name, so the file
                    // is recreated under the external files directory with the same relative path.
                    int i = entryName.lastIndexOf(File.separator);
                    String path = entryName.substring(0, i);

                    File dir = new File(dataDir, path);
                    String fileName = entryName.substring(i + 1);
                    File file = new File(dir, fileName);

                    // Entries whose canonical target lies outside the external files directory are
                    // skipped.
                    if (isInsideFolder(dataDir, file)) {
                        if (!dir.exists()) dir.mkdirs();

                        // A file is recopied when it is missing or its length differs from the
                        // entry's uncompressed size; otherwise it is kept as is.
                        if ((!file.exists()) || (file.length() != entry.getSize())) {
                            // The counter advances for every zip entry, not only sound files. For
                            // example, a copy at entry 30 of 120 reports 0.25.
                            float progress = ((float) counter) / ((float) count);
                            activity.sonicFilesPrepareProgress(progress);
                            _copyFile(entry, file);
                        }
                    }
                }
                counter++;
            }
        }
        activity.sonicFilesPrepareProgress(1);
    }

    /**
     * Appends names relative to path, with "/" after each directory. On false, entries added
     * before the failure stay in pathList.
     */
    public static boolean getFolderList(String path, ArrayList<String> pathList, boolean recursive, int location){
        try {
            if (location == kLocationResources) {
                AllPinballApplication.logD("getFolderList(\"" + path + "\")");
                if (mZip != null && path.startsWith("Tables")) {
                    // Tables live in the expansion file, get its list from mZip
                    String startsWith = path + "/";
                    Enumeration<? extends ZipEntry> zipEntries = mZip.entries();
                    while (zipEntries.hasMoreElements()) {
                        String e = zipEntries.nextElement().getName();
                        if (e.startsWith(startsWith)) {
                            // found it, strip parent path
                            e = e.substring(startsWith.length());
                            // Drops the folder's own entry, which is empty after stripping. Unless
                            // recursive, only direct children are kept: with path "Tables",
                            // "Space/" stays but "Space/board.dat" is dropped. Only directories
                            // that have their own entry in the zip are listed.
                            if (e.length() > 0 && (recursive || !(e.endsWith("/") ? e.substring(0, e.length() - 1) : e).contains("/"))) {
                                pathList.add(e);
                            }
                        }
                    }
                } else {
                    // get its list from assets, mark entries which are directories
                    String list[] = mAssetManager.list(path);
                    for (String entry : list) {
                        String entryPath = path + "/" + entry;
                        boolean isDir = true;
                        try {
                            InputStream input = mAssetManager.open(entryPath);
                            input.close();
                            isDir = false;
                        } catch (IOException ignored) {
                        }
                        pathList.add(entry + (isDir ? "/" : ""));
                        // A failure anywhere in the subtree aborts the whole listing with false.
                        if (recursive && isDir && !addSubfolderList(entry, entryPath, pathList, kLocationResources))
                            return false;
                    }
                }
            } else {
                if(kLocationPrivateFiles == location){
                    String root = mApp.getFilesDir().getAbsolutePath();
                    // An empty path means the files directory itself.
                    if(path.length() != 0) {
                        root += "/";
                        path = root + path;
                    }
                    else{
                        path = root;
                    }
                }
                File file = new File(path);
                String childList[] = file.list();
                // File.list gives null when the path is not a readable directory.
                if (childList == null) return false;
                for (String entry : childList) {
                    File entryFile = new File(file, entry);
                    boolean isDir = entryFile.isDirectory();
                    pathList.add(entry + (isDir ? "/" : ""));
                    // The child path is already fully resolved, so recursion uses Root to avoid
                    // prefixing the files directory a second time.
                    if (recursive && isDir && !addSubfolderList(entry, entryFile.getPath(), pathList, kLocationRoot))
                        return false;
                }
            }
            return true;
        } catch (SecurityException e) {
            e.printStackTrace();
            return false;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /** Lists subfolder path recursively and adds its names under "entry/". */
    private static boolean addSubfolderList(String entry, String path, ArrayList<String> pathList, int location) {
        ArrayList<String> subList = new ArrayList<String>();
        // For example, entry "Space" with sub-entries "Balls/" and "Balls/x" adds "Space/Balls/"
        // and "Space/Balls/x"; each level of recursion adds its own prefix.
        if (!getFolderList(path, subList, true, location)) return false;
        for (String name : subList) pathList.add(entry + "/" + name);
        return true;
    }

    public static long getResourceSize(String path) {
        // Sound files are sized from their unpacked copies on disk rather than from the zip.
        boolean isSound = path.endsWith(".ckb") || path.endsWith(".ogg");
        try {
            // sounds are unpacked from the expansion file to external storage
            if (mZip != null && path.startsWith("Tables/") && !isSound) {
                ZipEntry entry = mZip.getEntry(path);
                if (entry != null) {
                    return entry.getSize();
                } else {
                    // A missing zip entry gives 0 at once, with no fallback to disk or assets.
                    return 0;
                }
            }
            File f = new File(mApp.getExternalFilesDir(null), path);
            if (f.exists()) return f.length();
            try (
                InputStream assetStream = mAssetManager.open(path, AssetManager.ACCESS_BUFFER);
            ) {
                // This relies on available() reporting the whole asset length on a freshly opened
                // asset stream.
                return assetStream.available();
            }
        } catch (IOException | RuntimeException e) {
            // Any failure also yields 0, which callers cannot tell apart from an empty resource.
            return 0;
        }
    }

    public static long getResourceData(String path, byte[] data) {
        try {
            AllPinballApplication.logD("==== getting resource '" + path + "'");
            if (mZip != null && path.startsWith("Tables/")) {
                ZipEntry entry = mZip.getEntry(path);
                // The buffer must match the entry's uncompressed size exactly; a mismatch or
                // missing entry returns 0 without trying disk or assets.
                if (entry != null && entry.getSize() == data.length) {
                    try (
                        InputStream stream = mZip.getInputStream(entry);
                    ) {
                        return readFully(stream, data) ? 1 : 0;
                    }
                } else {
                    return 0;
                }
            } else {
                File f = new File(mApp.getExternalFilesDir(null), path);
                if (f.isFile()) {
                    // Checking the length first avoids reading a file that cannot match the
                    // buffer.
                    if (f.length() != data.length) return 0;
                    try (
                        InputStream stream = new FileInputStream(f);
                    ) {
                        return readFully(stream, data) ? 1 : 0;
                    }
                } else {
                    try (
                        InputStream stream = mAssetManager.open(path, AssetManager.ACCESS_STREAMING);
                    ) {
                        // Assets get no size check beforehand, but readFully still requires an
                        // exact length.
                        return readFully(stream, data) ? 1 : 0;
                    }
                }
            }
        }
        catch (IOException e) {
            return 0;
        }
    }

    // ---- Private files ----

    // Checks whether the specified private file exists, and if it does,
    // returns its size.  Returns -1 if file not found.
    public static long hasPrivateFile(String name) {
        File f = new File(mApp.getFilesDir(), name);
        // A directory with this name also gives -1, and an empty file gives 0.
        if (f.isFile()) return f.length();
        return -1;
    }

    public static long readPrivateFile(String name, byte[] data) {
        try (
            InputStream s = mApp.openFileInput(name);
        ) {
            // A missing file raises FileNotFoundException, an IOException, so it also returns 0.
            return readFully(s, data) ? 1 : 0;
        } catch (IOException e) {
            return 0;
        }
    }

    // Writes to a temporary file first, then renames it over the target
    public static synchronized long writePrivateFile(String name, byte[] data) {
        File privateDir = mApp.getFilesDir();
        File file = new File(privateDir, name);
        File tmpFile = new File(privateDir, name + ".tmp");

        FileOutputStream tmpStream = null;
        try {
            tmpStream = new FileOutputStream(tmpFile, false);
            tmpStream.write(data);
            tmpStream.flush();
            // Syncing pushes the bytes to storage before the rename, so the target is only
            // replaced by fully written content.
            tmpStream.getFD().sync();
            tmpStream.close();
            // Clearing the stream tells the finally block that it is already closed.
            tmpStream = null;
            return tmpFile.renameTo(file) ? 1 : 0;
        }
        catch (IOException e) {
            return 0;
        } finally {
            if (tmpStream != null) {
                try {
                    tmpStream.close();
                } catch (IOException e) {
                }
            }
            // After a successful rename the temporary file is gone; after a failure this removes
            // partial data.
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    public static long deletePrivateFile(String name) {
        // Returns 0 when the file is missing or cannot be deleted, and 1 on success.
        if (!mApp.deleteFile(name))
            return 0;
        return 1;
    }

}
