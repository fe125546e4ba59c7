/*
 * Receives the resume, pause and destroy events that RequestManager passes on.
 */
package com.icbc.basface.mylifecycle;

public interface MyResultInterf {

    void onResume();

    void onPause();

    void onDestroy();

}
