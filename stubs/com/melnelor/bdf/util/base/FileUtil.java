/*
 * Stand-in for the maker's utility library (com.melnelor.bdf), which no registry serves: only the
 * members Cook calls.
 */
package com.melnelor.bdf.util.base;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtil {

    public static byte[] readFileToByteArray(String fileName) throws IOException {
        return Files.readAllBytes(Paths.get(fileName));
    }

    public static File writeByteArrayToFile(String fileName, byte[] data) throws IOException {
        return Files.write(Paths.get(fileName), data).toFile();
    }
}
