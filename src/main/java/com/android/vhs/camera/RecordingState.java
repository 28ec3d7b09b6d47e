/*
 * Recording screen stages; RecordingActivity_ saves the current one as its serializable state
 * entry.
 */
package com.android.vhs.camera;

public enum RecordingState {
    camera,
    gallery,
    processing,
    recording,
    finished
}
