// Stand-in for Google Play services' tasks API (see Task).
package com.google.android.gms.tasks;

public interface OnCanceledListener {
    void onCanceled();
}
