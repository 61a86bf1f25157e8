// Stand-in for FFmpegAndroid's load handler; override what you need.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {
    public void onSuccess() {
    }

    public void onFailure() {
    }

    public void onFinish() {
    }
}
