/*
 * Names the stages a download can be in; private, so visible only inside this file.
 */
package com.example.ui.screens

private enum class DownloadStage {
    NOT_STARTED,
    DOWNLOADING,
    DOWNLOADED,
    VERIFYING,
    VERIFIED,
    VERIFICATION_FAILED,
    INSTALLING
}
