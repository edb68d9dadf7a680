// Stand-in for the Crashlytics crash reporting kit, which no registry serves. The app only
// builds one and hands it to Fabric.with(); no crash is collected or sent.
package com.crashlytics.android;

public class Crashlytics {

    public Crashlytics() {
    }
}
