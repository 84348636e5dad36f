package com.syvanex.smash.models.utils;

import com.syvanex.smash.models.helpers.FileUploadHelper;

import java.util.ArrayList;

public class FileNameUtils {


    /**
     * Appends "*" until no file in the list has the name as its final name; for example "a.txt"
     * with a.txt and a*.txt present becomes "a**.txt".
     */
    public static String checkFilesNameDuplicateFor(ArrayList<FileUploadHelper> fileUploadHelperList, String fileName) {
        for (FileUploadHelper fileHelper : fileUploadHelperList) {
            if (fileHelper.getFileName().equals(fileName))
                // increment file number and check
                return checkFilesNameDuplicateFor(fileUploadHelperList, FileNameUtils.incrementFileName(fileName));
        }
        return fileName;
    }

    /**
     * Inserts "*" before the last dot; "a.b.txt" becomes "a.b*.txt" and "readme" becomes
     * "readme*".
     */
    public static String incrementFileName(String fileName) {
        String name = fileName;
        String extension = "";
        int i = name.lastIndexOf(".");
        if (i >= 0) {
            extension = name.substring(i);
            name = name.substring(0, i);
        }

        return name.concat("*") + extension;

    }
}
