/*
 * Appends text records to a file and reads them back line by line. The path is the directory
 * string concatenated with the file name, so the directory must end with a separator. Both public
 * methods are synchronized on the class, so within one process a save and a load never interleave.
 */
package jp.evvetro.android.logger.util;

import android.annotation.SuppressLint;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class PPLoggerFileUtil {

    public static synchronized boolean saveStringToFile(String dirPath, String fileName, String data) throws IOException {

        // Empty data or an empty directory writes nothing and returns false. fileName is not
        // checked.
        if (TextUtils.isEmpty(data) || TextUtils.isEmpty(dirPath)) {
            return false;
        }
        File dir = new File(dirPath);
        // If the directory is missing and mkdirs fails, nothing is written and the method returns
        // false.
        if (dir.exists() || dir.mkdirs()) {
            // Each record ends in a newline, which is what lets loadAllDataInFile split the file
            // back into the same records.
            data += "\n";
            writeToFile(dirPath + fileName, data, true);
            return true;
        }
        return false;
    }

    public static synchronized List<String> loadAllDataInFile(String filePath, String fileName) throws IOException {

        if (TextUtils.isEmpty(fileName) || TextUtils.isEmpty(filePath)) {
            return null;
        }

        File dataFile = new File(filePath + fileName);
        // A missing path or a directory returns null, not an empty list, so callers must handle
        // both results.
        if (!dataFile.exists() || !dataFile.isFile()) {
            return null;
        }

        List<String> responseDataList = new ArrayList<String>();

        FileInputStream fileInputStream = new FileInputStream(dataFile);
        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);

        BufferedReader reader = new BufferedReader(inputStreamReader);
        try {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so a file that exists but is empty returns an empty
                // list.
                if (!TextUtils.isEmpty(line)) {
                    responseDataList.add(line);
                }
            }
        } finally {
            reader.close();
            inputStreamReader.close();
            fileInputStream.close();
        }

        return responseDataList;
    }

    private static void writeToFile(String filepath, String data, boolean append) throws IOException {
        FileOutputStream fos = new FileOutputStream(filepath, append);
        try {
            // getBytes uses the platform default charset, the same one the InputStreamReader in
            // loadAllDataInFile decodes with.
            fos.write(data.getBytes());
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @SuppressLint("NewApi")
    public static String getExternalStorageFileDir(String fileDir) {

        String filePath = null;
        // Returns null unless external storage is emulated. fileDir is appended directly to the
        // storage root path, so it should start with a separator.
        if (Environment.isExternalStorageEmulated()) {
            filePath = Environment.getExternalStorageDirectory().getPath() + fileDir;
        }

        return filePath;
    }
}
