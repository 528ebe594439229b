/*
 * Callback that receives a captured video frame as a Bitmap.
 */
package com.britezo.ijkplayer.kernel;

import android.graphics.Bitmap;

public interface IjkSnapshotListener {

    void getBitmap(Bitmap bitmap);
}
