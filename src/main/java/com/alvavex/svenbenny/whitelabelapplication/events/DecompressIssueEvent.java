/*
 * Carries a request to unpack an issue archive: the path of the source file and the directory to
 * extract it into.
 */
package com.alvavex.svenbenny.whitelabelapplication.events;

/**
 * Request to decompress an issue
 */
public class DecompressIssueEvent {

    public String mMIBFilePath;
    public String mDestinationDirectory;

    public DecompressIssueEvent(String mibFilePath, String destinationDirectory) {
        mMIBFilePath = mibFilePath;
        mDestinationDirectory = destinationDirectory;
    }
}
