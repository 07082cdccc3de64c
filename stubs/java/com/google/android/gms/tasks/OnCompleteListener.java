// Stand-in for the Play services task listener: the stand-in Task calls it at once.
package com.google.android.gms.tasks;

public interface OnCompleteListener<T> {
    void onComplete(Task<T> task);
}
