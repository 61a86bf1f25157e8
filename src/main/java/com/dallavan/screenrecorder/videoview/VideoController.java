package com.dallavan.screenrecorder.videoview;

/**
 * Declared as a field type by the image share screens, which never create or call it.
 */
public class VideoController {
}
