package com.braritor.fbdownloader.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * The downloads waiting for DownloaderService, as "link,id" strings, oldest first. Only the main
 * thread reads and changes it.
 */
public class DownloadModel {
    public static List<String> downloadList = new ArrayList<>();
}
