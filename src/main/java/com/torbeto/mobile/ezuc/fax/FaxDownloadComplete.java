package com.torbeto.mobile.ezuc.fax;

import java.io.File;

public interface FaxDownloadComplete {
    void readyForDisplay(FaxDoc doc, File file);
}
